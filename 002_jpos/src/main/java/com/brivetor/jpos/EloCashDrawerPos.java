/*
 * Drives one of two cash drawers named "EloPOSCD1" and "EloPOSCD2", through sysfs GPIO pins on
 * Linux and through USB control transfers otherwise. The constructor detects the platform, reads
 * from an ini file whether the drawer is an APG type, and on Linux builds GPIO names from the chip
 * base plus fixed pin offsets. open binds an instance to drawer index 0 or 1 and lazily creates
 * the static GPIO, USB and event-monitor objects, which close releases only once neither drawer is
 * open. Status and drawer-open calls require open first and serialize hardware access on a lock
 * shared by every instance.
 */
package com.brivetor.jpos;

import com.sun.jna.Platform;

import java.awt.Toolkit;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

class EloCashDrawerPos implements EloCashDrawer {

	//服务端口标志
	private int m_nDrawerIndex = -1;

	//是否APG钱箱，默认是
	private static boolean m_bApgDrawer = true;

	//USB和GPIO实例
	private static JLibUsbPOS g_JLibUsbPOS = null;
	private static LinuxGpioOp g_LinuxGpio = null;
	private static WinEventMonitor g_EventMonitor = null;

	//两个钱箱，绑定两个服务
	private static boolean[] m_bServiceOpened = {false, false};

	//两个钱箱对应的两个钱箱名称
	public static final String[] drawerName = {"EloPOSCD1", "EloPOSCD2"};

	//Pin管脚配置
	private final int[] SensePin = {9, 40};
	private final int[] ControlPin = {6, 38};
	private static final String[] gpioSense = {"", ""};
	private static final String[] gpioControl = {"", ""};

	//是否Linux平台
	private boolean m_bIsLinux = true;

	//初始化标记
	private boolean m_bInitialized = false;

	//开关状态
	private boolean m_bOpenStatus = false;

	private byte[] m_buffer = new byte[2];
	/**
	 * getClass() returns the same Class object for every instance, so all instances synchronize on
	 * one monitor, matching the static handles they share.
	 */
	private Object lock = this.getClass();


	//构造函数
	public EloCashDrawerPos() {

		m_bInitialized = false;
		m_bOpenStatus = false;//钱箱初始状态，关闭

		m_bIsLinux = Platform.isLinux();
		if( m_bIsLinux )
		{
			Log.i("EloCashDrawerPos: ctor: Linux detected");
			// m_bApgDrawer is static and every constructor rewrites it, so the most recently
			// constructed instance sets the open/closed polarity for all.
			m_bApgDrawer = Util.isApgDrawer("/usr/local/elo_cash_drawer/EloUPOS.ini");
			int distro = Util.getDistro();
			Log.e("EloCashDrawerPos: ctor: Linux distro detected: %d", distro);
			int gpioBase = Util.getGpioBase();
			if( gpioBase == -1 )
			{
				Log.e("EloCashDrawerPos: ctor: no /sys/class/gpio/gpiochipxxx info");

			}else{

				// Example: with a chip base of 100, drawer 0 senses on gpio109 and drives gpio106,
				// and drawer 1 senses on gpio140 and drives gpio138. If no base is found, these
				// static names stay empty strings.
				gpioSense[0] = "gpio" + String.valueOf(gpioBase + SensePin[0]);
				gpioSense[1] = "gpio" + String.valueOf(gpioBase + SensePin[1]);
				gpioControl[0] = "gpio" + String.valueOf(gpioBase + ControlPin[0]);
				gpioControl[1] = "gpio" + String.valueOf(gpioBase + ControlPin[1]);
				Log.i("EloCashDrawerPos: ctor: gpioSense[0]   = [%s]", gpioSense[0]);
				Log.i("EloCashDrawerPos: ctor: gpioSense[1]   = [%s]", gpioSense[1]);
				Log.i("EloCashDrawerPos: ctor: gpioControl[0] = [%s]", gpioControl[0]);
				Log.i("EloCashDrawerPos: ctor: gpioControl[1] = [%s]", gpioControl[1]);

			}
		}
		else{
			Log.i("EloCashDrawerPos: ctor: Windows detected");
			m_bApgDrawer = Util.isApgDrawer("C:\\Program Files (x86)\\Elo UPOS\\EloUPOS.ini");
		}
	}

	/**
	 * 返回描述
	 */
	@Override
	public String getPhysicalDeviceDescription() throws JposException {
		return "EloPOS Cash Drawer (JavaPOS)";
	}
	/**
	 * 返回钱箱名称
	 */
	@Override
	public String getPhysicalDeviceName() throws JposException {
		return "EloPOS";
	}

	/**
	 * 判断是否打开
	 */
	@Override
	public boolean getDrawerOpened() throws JposException {

		if(!m_bInitialized){
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "EloCashDrawerPos: getDrawerOpened: The Service is not available!");
		}

		//Linux------------------------
		if( m_bIsLinux )
		{
			synchronized(lock) {
				m_bOpenStatus = g_LinuxGpio.getState(gpioSense[m_nDrawerIndex], m_bApgDrawer);
			}
			return m_bOpenStatus;
		}

		// While a suspend is in progress, the cached state is returned without touching USB. On
		// the first call after resume, the flag is cleared, the port is fully reconfigured between
		// pauses, and the cached state is returned.
		if(WinEventMonitor.bSuspending){
			Log.i("EloCashDrawerPos: getDrawerOpened: Between suspend and resume...");
			return m_bOpenStatus;
		}

		if(WinEventMonitor.bResuming){
			WinEventMonitor.bResuming = false;
			Log.i("EloCashDrawerPos: getDrawerOpened: Resuming...");	
			Util.sleep(2000);
			synchronized(lock) {
				CashDrawerInitial();
			}
			Util.sleep(1000);
			return m_bOpenStatus;
		}

		int nRe = 0;
		synchronized(lock) {
			CashDrawerInitialStatus();
			Util.sleep(100);
			// Reads two status bytes into m_buffer; bit 0x02 of byte 1 is the drawer sense signal,
			// and a result of 2 means the whole reply arrived.
			nRe = g_JLibUsbPOS.usbControlMsg(0xC1, 0x00, 0x0000, 0x0010, m_buffer, 2, 200);
		}

		//success
		if (nRe == 2) {
			// When the sensed bit disagrees with the cached state, the port is reset and read once
			// more. The new state is then taken from that second read rather than the first.
			if((m_buffer[1] & 0b00000010) == 0)
			{
				if(m_bOpenStatus)
				{
					synchronized(lock) {
						CashDrawerInitialStatus();
						Util.sleep(100);
						g_JLibUsbPOS.usbControlMsg(0xC1, 0x00, 0x0000, 0x0010, m_buffer, 2, 200);
					}
				}
			}
			else
			{
				if(!m_bOpenStatus)
				{
					synchronized(lock) {
						CashDrawerInitialStatus();
						Util.sleep(100);
						g_JLibUsbPOS.usbControlMsg(0xC1, 0x00, 0x0000, 0x0010, m_buffer, 2, 200);
					}
				}
			}

			// APG drawers report open with the bit set, other drawers with it cleared. For
			// example, m_buffer[1] = 0x02 reads as open for APG and closed otherwise.
			if(m_bApgDrawer){
				m_bOpenStatus = ((m_buffer[1] & 0b00000010) == 0b00000010);    //APG钱箱：置位表示打开
			}else{
				m_bOpenStatus = ((m_buffer[1] & 0b00000010) == 0x0);    //其他钱箱：清零表示打开
			}

		}else{
			// failure
			Log.i("EloCashDrawerPos: getDrawerOpened: Failed to query status!");
			// After a failed read, the port is reset between pauses and the previous state is
			// returned unchanged.
			Util.sleep(2000); 
			synchronized(lock) {
				CashDrawerInitialStatus();
			}
			Util.sleep(1000); 
		}
		return m_bOpenStatus;
	}


	/**
	 * 关闭
	 */
	@Override
	public void close() throws JposException {
		Log.i("EloCashDrawerPos::close(): enter");
		if( m_bInitialized )
		{
			// Clears only this drawer's flag in the static array. The shared handles are dropped
			// only when both flags are clear; on Windows that also closes the event window and
			// uninitializes the USB library.
			m_bServiceOpened[m_nDrawerIndex] = false;

			if(!m_bServiceOpened[0] &&
					!m_bServiceOpened[1])
			{
				if( m_bIsLinux )
				{
					g_LinuxGpio = null;
				}
				else{
					Log.i("EloCashDrawerPos: close: CloseWindow");
					WinEventMonitor.bSuspending = false;
					WinEventMonitor.bResuming = false;
					g_EventMonitor.CloseWindow();
					g_EventMonitor = null;

					if(g_JLibUsbPOS != null)
					{
						g_JLibUsbPOS.uninit();
						g_JLibUsbPOS = null;
					}

				}
			}

			m_bInitialized = false;
		}
		else
		{
			Log.w("EloCashDrawerPos::close(): not yet initialized");
		}
	}

	@Override
	public void open(String logicalName, EventCallbacks callbacks) throws JposException {
		Log.i("open: enter. logicalName (drawer name) = [%s]", logicalName);

		// The name selects the drawer index. An unknown name sets -1 and throws JPOS_E_ILLEGAL,
		// and so does a drawer already marked opened by another instance.
		if( logicalName.equals(drawerName[0]) )
		{
			m_nDrawerIndex = 0;
			if(m_bServiceOpened[0]){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "The Service[0] is opened already");
			}
		}
		else if( logicalName.equals(drawerName[1]) )
		{
			m_nDrawerIndex = 1;
			if(m_bServiceOpened[1]){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "The Service[1] is opened already");
			}
		}
		else
		{
			Log.e("open: invalid drawer name: %s", logicalName);
			m_nDrawerIndex = -1;
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The logicalName (drawer name) is wrong");
		}

		Log.i("open: drawer name = [%s], drawer index = %d", drawerName[m_nDrawerIndex], m_nDrawerIndex);

		// An instance that is already initialized returns here without touching hardware or the
		// opened flags.
		if (m_bInitialized == true) {
			Log.i("open: inited already");
			return;
		}

		if( m_bIsLinux )
		{
			if(g_LinuxGpio == null)
			{
				g_LinuxGpio = new LinuxGpioOp();
			}
		}
		else
		{
			if(g_JLibUsbPOS == null)
			{
				g_JLibUsbPOS = new JLibUsbPOS();
				Log.i("open: created instance of g_JLibUsbPOS");

				// A failed init drops the handle, so that the next open tries again, and fails the open.
				if (!g_JLibUsbPOS.init()) {
					Log.e("open: g_JLibUsbPOS.init() failed");
					g_JLibUsbPOS = null;
					throw new JposException(JposConst.JPOS_E_NOSERVICE, "open: The Service is not available!");
				}

				// Only the open that creates the USB handle configures the port and waits a
				// second. Later opens reuse the handle as it is.
				synchronized(lock) {
					CashDrawerInitial();
				}
				Util.sleep(1000);
			}
			else
			{
				Log.i("open: g_JLibUsbPOS is NOT null");
			}

			if(g_EventMonitor == null){
				Log.i("open: create g_EventMonitor...");
				WinEventMonitor.bSuspending = false;
				WinEventMonitor.bResuming = false;
				g_EventMonitor = new WinEventMonitor();

			}
		}

		m_bInitialized = true;
		// Marking the drawer opened is what blocks a second open of the same name until close
		// clears it.
		m_bServiceOpened[m_nDrawerIndex] = true;
	}

	@Override
	public void openDrawer() throws JposException {

		Log.i("openDrawer: Drawer Index = %d", m_nDrawerIndex);

		if(!m_bInitialized) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "openDrawer: Service unavailable!");    
		}

		if( m_bIsLinux )
		{
			synchronized(lock) {
				g_LinuxGpio.openDrawer(gpioControl[m_nDrawerIndex], m_bApgDrawer);
			}
		}
		else{

			synchronized(lock) {
				CashDrawerInitial();
				Util.sleep(10);

				// Each drawer is pulsed by two writes 500 ms apart: drawer 0 uses index 0x000f
				// then 0x000e, and drawer 1 uses 0x020f then 0x020e, after the port is
				// reconfigured.
				if(m_nDrawerIndex == 0){
					g_JLibUsbPOS.usbControlMsg(
							0x41, 0x00, 0x0040, 0x000f,
							m_buffer, 0, 200);

					Util.sleep(500);

					g_JLibUsbPOS.usbControlMsg(
							0x41, 0x00, 0x0040, 0x000e,
							m_buffer, 0, 200);

				}else{
					g_JLibUsbPOS.usbControlMsg(
							0x41, 0x00, 0x0040, 0x020f,
							m_buffer, 0, 200);

					Util.sleep(500);

					g_JLibUsbPOS.usbControlMsg(
							0x41, 0x00, 0x0040, 0x020e,
							m_buffer, 0, 200);

				}
			}
		}

	}

	@Override
	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException {

		if(!m_bInitialized){
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "waitForDrawerClose: The Service is not available!");
		}

		// Polls getDrawerOpened until it reports closed, sleeping 100 ms per pass until
		// beepTimeout ms have been counted; after that, each pass beeps and sleeps beepDelay.
		// Example: beepTimeout 250 gives three 100 ms sleeps (wait_ms 300) before beeping starts.
		int nTimerScale = 100;
		int wait_ms = 0;
		boolean drawerOpen = getDrawerOpened();
		while( drawerOpen ) {
			if( wait_ms < beepTimeout ) {
				Util.sleep(nTimerScale);

				wait_ms += nTimerScale;

			} else if( wait_ms >= beepTimeout ) {
				Toolkit.getDefaultToolkit().beep();
				Util.sleep(beepDelay);
			}
			drawerOpen = getDrawerOpened();
		}
	}

	//重新设置USB端口状态，用于读取钱箱状态
	private boolean CashDrawerInitialStatus() throws JposException
	{
		Log.i("CashDrawerInitialStatus: enter");
		// Callers hold the lock, and g_JLibUsbPOS is created only on Windows, so this runs only
		// after a Windows open.
		g_JLibUsbPOS.usbControlMsg(0x41,0x00,0x0000,0x000c, m_buffer, 0, 200);// 000c 　12

		g_JLibUsbPOS.usbControlMsg(0x41,0x00,0x0000,0x020C, m_buffer, 0, 200);// 020C 524

		m_buffer[0] = 0;
		m_buffer[1] = 0;

		g_JLibUsbPOS.usbControlMsg(0xC1,0x00,0x0000,0x020d, m_buffer, 2, 200);// 020D 	525

		// Big-endian join of the two bytes, then bit 0x100 is set and written back.
		short sData = (short) (((short) m_buffer[0] << 8) | (m_buffer[1] & 0xFF));
		// Example: bytes 0x12 and 0x34 join to 0x1234, which is written back as 0x1334.
		sData = (short) (sData | 256);//0x100

		g_JLibUsbPOS.usbControlMsg(0x41,0x00,sData,0x020d, m_buffer, 0, 200);// 020D 	525

		g_JLibUsbPOS.usbControlMsg(0x41,0x00,256,0x020f, m_buffer, 0, 200);// 020f 527
		return true;
	}

	//初始化USB端口配置
	private boolean CashDrawerInitial() throws JposException
	{
		Log.i("CashDrawerInitial: enter");
		g_JLibUsbPOS.usbControlMsg(0x41,0x00,0x0000,0x000c, m_buffer, 0, 200);// 000c 　12

		g_JLibUsbPOS.usbControlMsg(0x41,0x00,0x0000,0x020C, m_buffer, 0, 200);// 020C 524


		g_JLibUsbPOS.usbControlMsg(0x41,0x00,320,0x000e, m_buffer, 0, 200);// 000e 14

		g_JLibUsbPOS.usbControlMsg(0x41,0x00,576,0x020e, m_buffer, 0, 200);// 020e  526


		g_JLibUsbPOS.usbControlMsg(0x41,0x00,256,0x020f, m_buffer, 0, 200);// 020f 527

		g_JLibUsbPOS.usbControlMsg(0x41,0x00,360,0x000d, m_buffer, 0, 200);// 000d 13

		g_JLibUsbPOS.usbControlMsg(0x41,0x00,872,0x020d, m_buffer, 0, 200);// 020d 525




		// Clearing the buffer first means any byte the read does not fill stays zero instead of
		// holding the previous status.
		m_buffer[0] = 0;
		m_buffer[1] = 0;

		g_JLibUsbPOS.usbControlMsg(0xC1,0x00,0x0000,0x0014, m_buffer, 2, 200);// 0014 20
		short sData = (short) ((((short) m_buffer[0] << 8) | (m_buffer[1] & 0xFF))) ;
		// The value is written back only when bit 512 is clear. For example, 0x0100 becomes
		// 0x0300, while 0x0300 causes no write.
		if((sData & 512) ==0 )
		{
			sData = (short) ( sData |512);
			g_JLibUsbPOS.usbControlMsg(0x41,0x00,sData,0x0014, m_buffer, 0, 200);// 0014 20
		}

		return true;
	}

}
