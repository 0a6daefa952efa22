package com.brivetor.jpos;

import com.sun.jna.Platform;

import java.awt.Toolkit;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

/*
* EloCashDrawerPosPack.java
*
* This file contains class to manipulate EloPos pack cash drawer
*
*/
class EloCashDrawerPosPack implements EloCashDrawer {

	/**
	 * This instance's drawer. open() sets it to 0 or 1 from the logical name, and the per-drawer
	 * arrays and flags are indexed with it.
	 */
	private int m_nDrawerIndex = -1;
	private static boolean m_bApgDrawer = true; 
	private static EloJPosIO g_EloJPosIO = null;
	private static LinuxGpioOp g_LinuxGpio = null;
	private static WinEventMonitor g_EventMonitor = null;
	/**
	 * One flag per drawer. The shared hardware handles are released only when both flags are false
	 * again.
	 */
	private static boolean[] m_bServiceOpened = { false, false };
	public static final String drawerName[] = { "EloPOSPackCD1", "EloPOSPackCD2" };
	private static final String[] gpioSense = { "", "" };
	private static final String[] gpioControl = { "", "" };

    private boolean m_bIsLinux = false;
    private boolean m_bInitialized = false;
	private boolean m_bOpenStatus = false;
    /**
     * getClass() returns the same object for every instance, so both drawers of this class
     * serialise their hardware access on one monitor.
     */
    private Object lock = getClass();
    private static CLibInterface m_JnaLib = null;


	public EloCashDrawerPosPack() {
		Log.i("EloCashDrawerPosPack: ctor: enter");
		m_bInitialized = false;
		m_bOpenStatus = false;

		m_bIsLinux = Platform.isLinux();

		if (m_bIsLinux) {
			Log.i("EloCashDrawerPosPack: ctor: Linux detected");

			// Static, so the ini read by the most recently constructed instance sets the
			// sense polarity for all instances.
			m_bApgDrawer = Util.isApgDrawer("/usr/local/elo_cash_drawer/EloUPOS.ini");

			int linux_distro = Util.getDistro();
			Log.e("EloCashDrawerPosPack: ctor: Linux distro detected: %d", linux_distro);
			int base = Util.getGpioBase();
			// Without a gpiochip base the GPIO names keep their initial values; only a log line
			// records it.
			if (base == -1) {
				m_JnaLib = CLibInterface.INSTANCE;
				m_JnaLib.printf("\nHello World\n");
		        Log.e("EloCashDrawerPosPack: ctor: no /sys/class/gpio/gpiochipxxx info");
			} else {
				// Both drawers share the same sense line
				gpioSense[0] = "gpio" + String.valueOf((base+22));
				gpioSense[1] = gpioSense[0];

				// Example: base 100 gives sense "gpio122" and control "gpio119" for drawer 0 and
				// "gpio118" for drawer 1.
				gpioControl[0] = "gpio" + String.valueOf((base+19));
				gpioControl[1] = "gpio" + String.valueOf((base+18));

		        Log.i("EloCashDrawerPosPack: ctor: gpioSense[0]   = [%s]", gpioSense[0]);
		        Log.i("EloCashDrawerPosPack: ctor: gpioSense[1]   = [%s]", gpioSense[1]);
		        Log.i("EloCashDrawerPosPack: ctor: gpioControl[0] = [%s]", gpioControl[0]);
		        Log.i("EloCashDrawerPosPack: ctor: gpioControl[1] = [%s]", gpioControl[1]);
			}		
		} else {
			Log.i("EloCashDrawerPosPack: ctor: Windows detected");
			m_bApgDrawer = Util.isApgDrawer("C:\\Program Files (x86)\\Elo UPOS\\EloUPOS.ini");
		}
	}

    /* (non-Javadoc)
     * @see com.brivetor.jpos.EloCashDrawer#getPhysicalDeviceDescription()
     */
    @Override
	public String getPhysicalDeviceDescription() throws JposException {
		return "EloPOS Pack Cash Drawer (JavaPOS)";
	}

    /* (non-Javadoc)
     * @see com.brivetor.jpos.EloCashDrawer#getPhysicalDeviceName()
     */
    @Override
	public String getPhysicalDeviceName() throws JposException {
		return "EloPOS Pack";
	}

    /* (non-Javadoc)
     * @see com.brivetor.jpos.EloCashDrawer#getDrawerOpened()
     */
    @Override
	public boolean getDrawerOpened() throws JposException {
		if (!m_bInitialized) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
		}

		if (m_bIsLinux) {
			synchronized(lock) {
				m_bOpenStatus = g_LinuxGpio.getState(gpioSense[m_nDrawerIndex], m_bApgDrawer);
			}
		} else {
			// While suspended the ports are not touched and the last known state is returned.
			if (WinEventMonitor.bSuspending) {
				Log.i("getDrawerOpened, Between suspend and resume...");
				return m_bOpenStatus;
			} 
			// The first call after resume clears the flag, waits for the hardware, repeats the
			// enable handshake and returns the state from before suspend instead of a fresh
			// reading.
			if (WinEventMonitor.bResuming) {
				WinEventMonitor.bResuming = false;
				Log.i("getDrawerOpened, Resuming...");
				Util.sleep(2000);	
				synchronized (lock) {
					init_drawer();
				}
				Util.sleep(1000);
				return m_bOpenStatus;
			}
			
			synchronized (lock) {
				// The command goes to 0xb3 and is strobed with 0xee on 0xb2. The reply is read
				// back from 0xb3 after 100 ms.
				g_EloJPosIO.outport_byte((short)0xb3, (byte)0x04);
				g_EloJPosIO.outport_byte((short)0xb2, (byte)0xee);
				Util.sleep(100);
				byte ret = g_EloJPosIO.inport_byte((short)0xb3);
				// Bit 1 of the reply has opposite meanings: APG drawers report open when it is
				// set, others when it is clear.
				if (m_bApgDrawer) {
					m_bOpenStatus = (ret & 0x02) == 0x02;
				} else {
					m_bOpenStatus = (ret & 0x02) == 0x00;
				}
			}
		}
		return m_bOpenStatus;
	}

    /* (non-Javadoc)
     * @see com.brivetor.jpos.EloCashDrawer#close()
     */
    @Override
	public void close() throws JposException {

		Log.i("EloCashDrawerPosPack::close(): enter");

		if (m_bInitialized) {

			Log.i("EloCashDrawerPosPack::close(): m_bInitialized = true");

			// This drawer device is no longer opened by caller
			m_bServiceOpened[m_nDrawerIndex] = false;

			// Check if all drawer devices has been closed
			if (!m_bServiceOpened[0] && !m_bServiceOpened[1]) {
				// Release the shared hardware access
				if (m_bIsLinux) {
					g_LinuxGpio = null;
				} else {
					// Clear both flags so the next open does not start with a stale suspend or
					// resume state.
					WinEventMonitor.bSuspending = false;
					WinEventMonitor.bResuming = false;
					g_EventMonitor.CloseWindow();
					g_EventMonitor = null;
					if (null != g_EloJPosIO) {
						g_EloJPosIO.uninit();
						g_EloJPosIO = null;
					}
				}
			}
			// This resets only this instance. The shared handles stay in use while the other
			// drawer is still open.
			m_bInitialized = false;
		} else {
			Log.w("EloCashDrawerPosPack::close(): not yet initialized");
		}

		return;
	}

    /* (non-Javadoc)
     * @see com.brivetor.jpos.EloCashDrawer#open(java.lang.String, jpos.services.EventCallbacks)
     */
    @Override
	public void open(String logicalName, EventCallbacks cb) throws JposException {

		if (logicalName.equals(drawerName[0])) {
			// First drawer
			m_nDrawerIndex = 0;
			Log.i("open: drawer [%s]", drawerName[0]);

			// Can't open the same drawer twice
			if (m_bServiceOpened[0]) { 
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "The Service is opened already");
			}
		} else if (logicalName.equals(drawerName[1])){
			// Second drawer
			m_nDrawerIndex = 1;
			Log.i("open: drawer [%s]", drawerName[1]);

			// Can't open the same drawer twice
			if (m_bServiceOpened[1]) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "The Service is opened already");
			}
		} else {
			m_nDrawerIndex = -1;
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The DeviceName is wrong");
		}

		// Reopening an instance that is already open returns here, after the name check has
		// already changed the drawer index.
		if (m_bInitialized) {
			return;
		}

		// Set up the shared hardware access
		if (m_bIsLinux) {
			if (null == g_LinuxGpio) 
				g_LinuxGpio = new LinuxGpioOp();
		} else {
			if (null == g_EloJPosIO) {

				g_EloJPosIO = new EloJPosIO();		
				Log.i("open: g_EloJPosIO");
				if (!g_EloJPosIO.init()) {
					// dropped, so that the next open tries init again
					g_EloJPosIO = null;
					throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
				}
			}

			// The enable handshake runs only on the first open in the process. The second drawer
			// reuses it.
			if (null == g_EventMonitor) {

				// Initialize drawer
				if (!init_drawer()) {
					// Fatal error no more processing
					g_EloJPosIO.uninit();
					g_EloJPosIO = null;
					throw new JposException(JposConst.JPOS_E_NOSERVICE, "Failed to initialize cash drawer!");		
				}

				WinEventMonitor.bSuspending = false;
				WinEventMonitor.bResuming = false;
				g_EventMonitor = new WinEventMonitor(); 
			}
		}
		m_bInitialized = true;
		m_bServiceOpened[m_nDrawerIndex] = true;
	
		return;
	}

	/*
	 * Sends the enable command and polls for the 0xf1 acknowledge.
	 */
	private boolean enableDrawerControl() throws JposException {

		// attempt to enable drawer control
		g_EloJPosIO.outport_byte((short)0xb3, (byte)0x00);
		Util.sleep(10);
		g_EloJPosIO.outport_byte((short)0xb2, (byte)0xee);

		// Up to 10 polls, 10 ms apart (about 100 ms), for the 0xf1 reply.
		for (int i=0 ; i<10 ; i++) {	
			Util.sleep(10);
			// check if successful
			byte ret = g_EloJPosIO.inport_byte((short)0xb3);
			if (ret == (byte)0xf1) {
				Log.i("enableDrawerControl: drawer enabled");
				return true;
			}
		}

		// failed to enable drawer control
		Log.e("enableDrawerControl: failed to enable drawer control");
		return false;
	}

	/**
	 * First tries the enable directly. If that fails, it sends 0x02, polls up to 10 times for 0xf2
	 * and retries the enable on each such reply. Returns false if neither path succeeds; the worst
	 * case takes roughly a second.
	 */
	private boolean init_drawer() throws JposException {
		Log.i("init_drawer: enter");

		// assume CD control flag is already set
		if (enableDrawerControl()) {
			Log.i("init_drawer: success without setting CD control flag");
			return true;
		}

		// CD control flag not set, try to enable drawer control again
		Log.w("init_drawer: set CD control flag and try to enable drawer control again...");

		g_EloJPosIO.outport_byte((short)0xb3, (byte)0x02);
		Util.sleep(10);
		g_EloJPosIO.outport_byte((short)0xb2, (byte)0xee);

		for (int i=0 ; i<10 ; i++) {
			Util.sleep(10);
			// wait for drawer control flag is set
			if (g_EloJPosIO.inport_byte((short)0xb3) == (byte)0xf2) {
				if (enableDrawerControl()) {
					Log.i("init_drawer: drawer enabled after setting CD control flag");
					return true;
				}
			}

		}
	
		// failure
		Log.e("init_drawer: failed");
		return false;
	}

    /* (non-Javadoc)
     * @see com.brivetor.jpos.EloCashDrawer#openDrawer()
     */
    @Override
	public void openDrawer() throws JposException {

		if (!m_bInitialized) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
		}

		// An index other than 0 or 1 sends nothing.
		if (m_nDrawerIndex == 0) {
			Log.i("openDrawer: Drawer-A");
			if (m_bIsLinux) {
				synchronized(lock) {
					g_LinuxGpio.openDrawer(gpioControl[m_nDrawerIndex], m_bApgDrawer);
				}
			} else {
				synchronized(lock) {
					// Two commands 200 ms apart. Drawer B uses the pair 0x05/0x0a in place of
					// 0x01/0x09.
					g_EloJPosIO.outport_byte((short)0xb3, (byte)0x01);
					g_EloJPosIO.outport_byte((short)0xb2, (byte)0xee);
					Util.sleep(200);
					g_EloJPosIO.outport_byte((short)0xb3, (byte)0x09);
					g_EloJPosIO.outport_byte((short)0xb2, (byte)0xee);
				}
			}
		} else if (m_nDrawerIndex == 1) {
			Log.i("openDrawer: Drawer-B");
			if (m_bIsLinux) {
				synchronized(lock) {
					g_LinuxGpio.openDrawer(gpioControl[m_nDrawerIndex], m_bApgDrawer);
				}
			} else {
				synchronized(lock) {
					g_EloJPosIO.outport_byte((short)0xb3, (byte)0x05);
					g_EloJPosIO.outport_byte((short)0xb2, (byte)0xee);
					Util.sleep(200);
					g_EloJPosIO.outport_byte((short)0xb3, (byte)0x0a);
					g_EloJPosIO.outport_byte((short)0xb2, (byte)0xee);
				}
			}
		}

		return;
	}

    /* (non-Javadoc)
     * @see com.brivetor.jpos.EloCashDrawer#waitForDrawerClose(int, int, int, int)
     */
    @Override
	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay)
			throws JposException {

		if (!m_bInitialized) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
		}

		// Each poll before beepTimeout counts 200 ms (100 + nRepeatTime). For example, beepTimeout
		// 1000 gives five silent polls, then one beep per poll with beepDelay between them.
		int nRepeatTime = 100;
		int nElapsed = 0;
		// Poll the drawer until closed; beep once beepTimeout has elapsed
		while (getDrawerOpened()) {
			Util.sleep(100);
			// A beepTimeout of 0 or less beeps from the first poll.
			if (nElapsed < beepTimeout) {
				Util.sleep(nRepeatTime);
				nElapsed += (100 + nRepeatTime);
			} else {
				Toolkit.getDefaultToolkit().beep();
				Util.sleep(beepDelay);
			}
		}

		return;
	}
}
