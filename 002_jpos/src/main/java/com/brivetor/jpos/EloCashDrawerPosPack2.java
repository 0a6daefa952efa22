/*
 * Drives two cash drawers, selected by logical name as index 0 or 1, and reports whether a drawer
 * is open. On Linux, state and the open pulse go through LinuxGpioOp using GPIO names built in the
 * constructor. On Windows, they go through EloJPosIO register reads and writes. The static
 * hardware handles and the opened flags are shared by all instances. The first open creates the
 * handles, and close releases them only after both drawers are closed. Callers construct, open,
 * use getDrawerOpened, openDrawer or waitForDrawerClose, then close.
 */
package com.brivetor.jpos;

import com.sun.jna.Platform;

import java.awt.Toolkit;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

/*
* EloCashDrawerPosPack2.java
*
* This file contains class to manipulate EloPos pack cash drawer
*
*/
class EloCashDrawerPosPack2 implements EloCashDrawer {

	/**
	 * This instance's drawer. open() sets it to 0 or 1, and it selects entries in Addr, gpioSense
	 * and gpioControl.
	 */
	private int m_nDrawerIndex = -1;
	/**
	 * Static and rewritten by every constructor from the ini, so the most recently constructed
	 * instance sets the sense polarity for all instances.
	 */
	private static boolean m_bApgDrawer = true; 
	/**
	 * These shared handles are created by the first successful open and released by close only
	 * when neither drawer is still opened.
	 */
	private static EloJPosIO g_EloJPosIO = null;
	private static LinuxGpioOp g_LinuxGpio = null;
	private static WinEventMonitor g_EventMonitor = null;
	/**
	 * Indexed by drawer index. An entry is true from a successful open to the matching close.
	 */
	private static boolean[] m_bServiceOpened = { false, false };
	public static final String drawerName[] = { "EloPOSPack2CD1", "EloPOSPack2CD2" };
	/**
	 * Filled by the constructor from the GPIO base and left empty when no base is found.
	 */
	private static final String[] gpioSense = { "", "" };
	private static final String[] gpioControl = { "", "" };

    private boolean m_bIsLinux = false;
    private boolean m_bInitialized = false;
	private boolean m_bOpenStatus = false;
    /**
     * The Class object is shared, so every instance of this class serializes hardware access on
     * the same monitor, including across both drawers.
     */
    private Object lock = getClass();
    private static CLibInterface m_JnaLib = null;

	
	final long DRAWER_SEN1 = 0xE06B0900L; /* Drawer switch sense register */	
	/**
	 * The per-drawer control register, chosen by m_nDrawerIndex in drawerSetLevel.
	 */
	final long Addr[] = {0xE06A0A80L, 0xE06A0A70L};
	final int DRAWER_OPEN = 1;
	final int DRAWER_CLOSE = 0;
	final int GPIO_HIGH = 1;
	final int GPIO_LOW = 0;

	public EloCashDrawerPosPack2() {
		// Runs first so that the constructor's own log lines obey the ini debug setting.
		Log.setDebugFlag();
        Log.i("EloCashDrawerPosPack2: ctor: enter");
		m_bInitialized = false;
		m_bOpenStatus = false;

		m_bIsLinux = Platform.isLinux();

		if (m_bIsLinux) {
			Log.i("EloCashDrawerPosPack2: ctor: Linux detected");
			
			m_bApgDrawer = Util.isApgDrawer("/usr/local/elo_cash_drawer/EloUPOS.ini");
			int linux_distro = Util.getDistro();
			Log.e("EloCashDrawerPosPack2: ctor: Linux distro detected: %d", linux_distro);
			int base = Util.getGpioBase();
			if (base == -1) {
				m_JnaLib = CLibInterface.INSTANCE;
				m_JnaLib.printf("\nHello World\n");
		        Log.e("EloCashDrawerPosPack2: ctor: no /sys/class/gpio/gpiochipxxx info");
			} else {
				// Both drawers share one sense line. For example, base 100 gives sense gpio395,
				// control gpio526 for drawer 0 and gpio525 for drawer 1.
				gpioSense[0] = "gpio" + String.valueOf((base+295));
				gpioSense[1] = gpioSense[0];
				gpioControl[0] = "gpio" + String.valueOf((base+426));
				gpioControl[1] = "gpio" + String.valueOf((base+425));

				Log.i("EloCashDrawerPosPack2: ctor: gpioSense[0]   = [%s]", gpioSense[0]);
				Log.i("EloCashDrawerPosPack2: ctor: gpioSense[1]   = [%s]", gpioSense[1]);
				Log.i("EloCashDrawerPosPack2: ctor: gpioControl[0] = [%s]", gpioControl[0]);
				Log.i("EloCashDrawerPosPack2: ctor: gpioControl[1] = [%s]", gpioControl[1]);
			}		
		} else {
			Log.i("EloCashDrawerPosPack2: ctor: Windows detected");
			m_bApgDrawer = Util.isApgDrawer("C:\\Program Files (x86)\\Elo UPOS\\EloUPOS.ini");
		}
	}
	
	/**
	 * Returns 0 or 1. For example, bit(0x201, 9) is 1 and bit(0x201, 8) is 0.
	 */
	public int bit(int value, int index) {
		return ((value>>index) & 0x01);
	} 

	/**
	 * A level of 0 clears the bit and any other level sets it. For example, setBit(0x201, 0, 0)
	 * gives 0x200.
	 */
	public int setBit(int value, int index, int level) {
		int bitmask = 0x1<<index;
		if (level == 0) {
			bitmask = ~bitmask;
			value = value & bitmask;
		} else {
			value = value | bitmask;
		}
		return value;
	} 
	
	/**
	 * Read-modify-write of bit 0 in this drawer's control register. It needs an opened Windows
	 * instance, so that g_EloJPosIO is set and the index is 0 or 1. If the register is not in the
	 * expected mode, it logs and writes nothing.
	 */
	public void drawerSetLevel(int nLevel) {
		Log.i("EloCashDrawerPosPack2::drawerSetLevel: enter. nDrawerIndex = %d", m_nDrawerIndex);

		// The long read is cut to its low 32 bits, which hold every bit tested here.
		int data = (int)g_EloJPosIO.read_register_long(Addr[m_nDrawerIndex]);
		Log.i("EloCashDrawerPosPack2::drawerSetLevel: read_register_long: addr=0x%X, ret=0x%X", Addr[m_nDrawerIndex], data);

		// only write when bit 8 is clear and bit 9 is set
		if ((bit(data, 8) == 0) && (bit(data, 9) == 1)) {
			Log.i("EloCashDrawerPosPack2::drawerSetLevel: before change data [0x%X] with GPIO_LEVEL %d", data, nLevel);
			// For example, data 0x200 with level 1 becomes 0x201, and 0x201 with level 0 becomes
			// 0x200.
			data = setBit(data, 0, nLevel);
			Log.i("EloCashDrawerPosPack2::drawerSetLevel: use new data [0x%X] to call write_register_long", data);
			g_EloJPosIO.write_register_long(Addr[m_nDrawerIndex], data);
		} else {
			Log.i("EloCashDrawerPosPack2::drawerSetLevel: error, unexpected bits");
		}
	}	
	
	
    /* (non-Javadoc)
     * @see com.brivetor.jpos.EloCashDrawer#getPhysicalDeviceDescription()
     */
    @Override
	public String getPhysicalDeviceDescription() throws JposException {
		return "EloPOS Pack 2 Cash Drawer (JavaPOS)";
	}

    /* (non-Javadoc)
     * @see com.brivetor.jpos.EloCashDrawer#getPhysicalDeviceName()
     */
    @Override
	public String getPhysicalDeviceName() throws JposException {
		return "EloPOS Pack 2";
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
			// Between suspend and resume, the hardware is not touched and the last cached state is
			// returned.
			if (WinEventMonitor.bSuspending) {
				Log.i("getDrawerOpened: Between suspend and resume...");
				return m_bOpenStatus;
			}
			// The flag is cleared first, so only the first call after resume waits. It returns the
			// cached state, and the next call reads the register again.
			if (WinEventMonitor.bResuming) {
				WinEventMonitor.bResuming = false;
				Log.i("getDrawerOpened: Resuming...");
				Util.sleep(1000);
				return m_bOpenStatus;
			}

			synchronized (lock) {
				int data = (int)g_EloJPosIO.read_register_long(DRAWER_SEN1);
				Log.i("getDrawerOpened: read_register_long() returned data=0x%X", data);
						
				// Bits 8 and 9 choose which bit carries the state. 0x102 has bit 8 set, so bit 1
				// is read and gives open. 0x201 has bit 9 set, so bit 0 gives open. Any other
				// combination keeps the previous value.
				if (bit(data, 8) == 1  && bit(data, 9) == 0) {
					m_bOpenStatus = (bit(data, 1) == DRAWER_OPEN);
				} else if (bit(data, 8) == 0  && bit(data, 9) == 1){
					m_bOpenStatus = (bit(data, 0) == DRAWER_OPEN);
				} 	
			}
			// For a non-APG drawer the sense is inverted, so a 1 bit means closed.
			m_bOpenStatus = (m_bApgDrawer ? m_bOpenStatus : !m_bOpenStatus);
		}
	
		return m_bOpenStatus;
	}

    /* (non-Javadoc)
     * @see com.brivetor.jpos.EloCashDrawer#close()
     */
    @Override
	public void close() throws JposException {

		Log.i("EloCashDrawerPosPack2::close(): enter");
		if (m_bInitialized) {
			Log.i("EloCashDrawerPosPack2::close(): m_bInitialized = true");
			
			// This drawer device is no longer opened by caller
			m_bServiceOpened[m_nDrawerIndex] = false;

			// Check if all drawer devices has been closed
			if (!m_bServiceOpened[0] && !m_bServiceOpened[1]) {
				// Release the shared hardware access
				if (m_bIsLinux) {
					g_LinuxGpio = null;
				} else {
					WinEventMonitor.bSuspending = false;
					WinEventMonitor.bResuming = false;
					// g_EventMonitor is non-null here on Windows, because open creates it before
					// setting m_bInitialized.
					g_EventMonitor.CloseWindow();
					g_EventMonitor = null;
					if (null != g_EloJPosIO) {
						g_EloJPosIO.uninit();
						g_EloJPosIO = null;
					}
				}
			}
			m_bInitialized = false;
		} else {
			Log.w("EloCashDrawerPosPack2::close(): not yet initialized");
		}

		return;
	}

    /* (non-Javadoc)
     * @see com.brivetor.jpos.EloCashDrawer#open(java.lang.String, jpos.services.EventCallbacks)
     */
    @Override
	public void open(String logicalName, EventCallbacks cb) throws JposException {

		Log.i("open: enter. logicalName = [%s]", logicalName);

		// A null logicalName throws NullPointerException from equals before any state changes.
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

		// An instance that is already initialized returns without touching the hardware again.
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
				// On failure the handle is dropped, so the next open retries init.
				if (!g_EloJPosIO.init()) {
					// dropped, so that the next open tries init again
					g_EloJPosIO = null;
					throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
				}
			}

			if (null == g_EventMonitor) {
				// Suspend and resume flags are reset before the monitor is created, so no stale
				// flag is seen by the first getDrawerOpened.
				WinEventMonitor.bSuspending = false;
				WinEventMonitor.bResuming = false;
				g_EventMonitor = new WinEventMonitor();
				}
		}
		m_bInitialized = true;
		m_bServiceOpened[m_nDrawerIndex] = true;

		return;
	}

    /* (non-Javadoc)
     * @see com.brivetor.jpos.EloCashDrawer#openDrawer()
     */
    @Override
	public void openDrawer() throws JposException {

		Log.i("openDrawer: enter");
		if (!m_bInitialized) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
		}

		if (m_bIsLinux) {
			synchronized(lock) {
				g_LinuxGpio.openDrawer(gpioControl[m_nDrawerIndex], m_bApgDrawer);
			}
		} else {
			synchronized (lock) {
				// The bit is held low for 250 ms, then restored high. The lock is held for the
				// whole pulse, so the other drawer's access waits.
				drawerSetLevel(GPIO_LOW);	
				Util.sleep(250);
				drawerSetLevel(GPIO_HIGH);				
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
		Log.i("waitForDrawerClose: enter");
		if (!m_bInitialized) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
		}

		// Each poll before beepTimeout counts 200 ms. For example, beepTimeout 600 gives three
		// silent polls before beeping starts.
		int nRepeatTime = 100;
		int nElapsed = 0;
		// Poll the drawer until closed; beep once beepTimeout has elapsed
		while (getDrawerOpened()) {
			Log.i("waitForDrawerClose: drawer is open...");
			Util.sleep(100);
			// A beepTimeout of 0 or less beeps from the first poll.
			if (nElapsed < beepTimeout) {
				Util.sleep(nRepeatTime);
				nElapsed += (100 + nRepeatTime);
			} else {
				// After beepTimeout, each poll beeps and then waits beepDelay plus the fixed 100
				// ms.
				Toolkit.getDefaultToolkit().beep();
				Util.sleep(beepDelay);
			}
		}
		Log.i("waitForDrawerClose: drawer closed.");
		return;
	}
}
