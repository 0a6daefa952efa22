/*
 * Drives one of two cash drawers, picked by logical name in open, and reports whether it is open.
 * On Windows all instances share one USB helper and one hidden-window monitor; the monitor's power
 * events set static flags that getDrawerOpened checks before it touches the device. On Linux the
 * instances share one sysfs GPIO helper instead. open must run first: it picks the pins, creates
 * any missing shared helper and marks the name as taken. close releases the name and tears the
 * helpers down only when neither name is still held. Device sequences synchronize on the class
 * object, so one drawer's steps do not interleave with the other's.
 */
package com.brivetor.jpos;

import com.sun.jna.Platform;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HMODULE;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.LRESULT;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.WinUser.MSG;
import com.sun.jna.platform.win32.WinUser.WNDCLASSEX;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

/**
 * Cash drawer service for the two EloPOS drawer names. On Windows it drives the drawer through USB
 * control transfers on one shared JLibUsbPOS. On Linux it reads the drawer's sysfs GPIO sense line
 * and pulses its control line through one shared JLibUsbPOS_Linux.
 */
class EloCashDrawerPos implements EloCashDrawer {
   /**
    * Created by the first Windows open of either drawer and shared by both instances; close drops
    * it only after both drawer names are released.
    */
   private static JLibUsbPOS g_JLibUsbPOS = null;
   /**
    * The Linux counterpart: created by the first Linux open and dropped once both names are
    * released.
    */
   private static JLibUsbPOS_Linux g_JLibUsbPOS_Linux = null;

   /**
    * One monitor per process on Windows; its message thread writes g_bSuspending and g_bResuming.
    */
   private static Win32SystemMonitor g_Win32SystemMonitor = null;

   private static final int NO_ELOPOS = 0;
   private static final int ELOPOS_TWO_GPIO = 1;
   /**
    * open sets m_SelectGPIO only to ELOPOS_FIRST_CD_GPIO or ELOPOS_SECOND_CD_GPIO; for any other
    * value openDrawer sends nothing.
    */
   private static final int ELOPOS_FIRST_CD_GPIO = 2;
   private static final int ELOPOS_SECOND_CD_GPIO = 3;
   private boolean m_bIsLinux = true;
   private int m_SelectGPIO = NO_ELOPOS;    
   /**
    * Per instance, true between a successful open and close. While it is false, every drawer
    * operation throws JPOS_E_NOSERVICE; the two description getters do not check it.
    */
   private boolean m_bInitialized = false;
   /**
    * The last state this instance saw. It is returned unchanged while suspended, on the first call
    * after resume, and when a Windows status read fails.
    */
   private boolean m_bOpenStatus = false;
   /**
    * Shared across instances so one logical name cannot be opened twice: this flag is for
    * EloPOSCD1 and the next one for EloPOSCD2.
    */
   private static boolean g_bPosOpenService1 = false;
   private static boolean g_bPosOpenService2 = false;
   /**
    * Volatile because the monitor's message thread writes them and callers' threads read them.
    */
   private static volatile boolean g_bSuspending = false;
   private static volatile boolean g_bResuming = false;
   /**
    * getClass() returns the same Class object for every instance, so all instances lock on one
    * object and their USB or GPIO sequences run one at a time.
    */
   private Object lock = getClass();

   public EloCashDrawerPos() {
       m_bInitialized = false;
       m_bOpenStatus = false;
       // The platform is fixed once here, and every later method branches on m_bIsLinux.
       m_bIsLinux = Platform.isLinux();
       if (m_bIsLinux)
       {
    	   System.out.println("Linux");
       }
       else
       {
           System.out.println("Windows");
       }
   } 
   
   /**
    * Names of sysfs GPIO directories, chosen by open and cleared by close.
    */
   private String m_gpioCDControl = null;
   private String m_gpioCDSense = null;
   /**
    * A two-byte buffer reused by every transfer of this instance. Most calls pass 0 as the length;
    * the status reads fill both bytes, so its contents matter only right after a read.
    */
   private byte[] m_buffer = new byte[2];
   
   public String getPhysicalDeviceDescription() throws JposException {
       return physicalDeviceDescription;
   }

   public String getPhysicalDeviceName() throws JposException {
       return physicalDeviceName;
   }

   /**
    * Throws JPOS_E_NOSERVICE before open. On Linux it reads the sense line. On Windows, between
    * suspend and resume it returns the cached state.
    * The first call after resume reinitializes the pins and also returns the cached state without
    * reading.
    */
   public boolean getDrawerOpened() throws JposException {
       if (!m_bInitialized) {
           throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
       }
       if (!m_bIsLinux)
       {
    	   if (g_bSuspending) {
    		   	System.out.println("getDrawerOpened, Between suspend and resume...");
    	        return m_bOpenStatus;
    	   }
    	   else if (g_bResuming) {
    		     // Cleared first so that only one call performs the post-resume reinitialization,
    		     // which runs between a 2 s wait and a 1 s wait.
    		     g_bResuming = false;
	             System.out.println("getDrawerOpened, Resuming...");
	             Sleep(2000);
	             synchronized (lock) { 
		             CashDrawerInitial();
		         }
		         Sleep(1000);
		         return m_bOpenStatus;     
    	   }	   
           int nBytesReceived = 0;
           synchronized (lock) { 
	           // Each query reruns the read setup, waits 100 ms and then reads two bytes. The
	           // drawer counts as open when bit 0x02 of the second byte is set.
	           CashDrawerInitialStatus();
	           Sleep(100);
	           nBytesReceived=g_JLibUsbPOS.usbControlMsg(193, 0, 0x0000, 0x0010, m_buffer, m_buffer.length, 200);
           }
           // A short or failed read leaves m_bOpenStatus as it was.
           if (nBytesReceived == m_buffer.length)
           {
	           // When a reading disagrees with the cached state, the query runs once more and the
	           // cache follows that second reading. For example, cached open with byte 0x00
	           // triggers a re-read, and the state becomes closed only if bit 0x02 is clear there
	           // too.
	           if ((m_buffer[1] & 0x02) == 0x00)
	           {
	        	   if (m_bOpenStatus == true)
	        	   {
			           synchronized (lock) {
				           CashDrawerInitialStatus();
				           Sleep(100);
				           nBytesReceived=g_JLibUsbPOS.usbControlMsg(193, 0, 0x0000, 0x0010, m_buffer, m_buffer.length, 200);
			           }
	        	   }
		           if ((m_buffer[1] & 0x02) == 0x00)
		           {
		               m_bOpenStatus = false;
		           }
		           else
		           {
		               m_bOpenStatus = true;
		           }	        	   
	           }
	           else
	           {
	        	   // The mirror case: cached closed but the bit is set, so the query runs again
	        	   // before open is reported.
	        	   if (m_bOpenStatus == false)
	        	   {
			           synchronized (lock) {
				           CashDrawerInitialStatus();
				           Sleep(100);
				           nBytesReceived=g_JLibUsbPOS.usbControlMsg(193, 0, 0x0000, 0x0010, m_buffer, m_buffer.length, 200);
				       }
	        	   }
		           if ((m_buffer[1] & 0x02) == 0x00)
		           {
		               m_bOpenStatus = false;
		           }
		           else
		           {
		               m_bOpenStatus = true;
		           }	        	   
	           }
	           System.out.println("getDrawerOpened, m_bOpenStatus=" + m_bOpenStatus);
           }
           else
           {
	          System.out.println("Failed to query status!");             

	          // After a failed read the pins are set up again with pauses before and after, and
	          // the caller still gets the previous state.
	          Sleep(2000);
	          synchronized (lock) { 
	              CashDrawerInitialStatus();
	          }
	          Sleep(1000);
           }
       }
       else
       {
           synchronized (lock) {
               // On Linux the sense GPIO is read directly, with no suspend handling and no
               // confirming read; an unreadable value counts as closed.
               m_bOpenStatus = g_JLibUsbPOS_Linux.isOpen(m_gpioCDSense);
           }
       }
       return m_bOpenStatus;
   }

   public void close() throws JposException {
       if (m_bInitialized)
       {
    	   // Only this instance's logical name is released.
    	   if (m_SelectGPIO == ELOPOS_FIRST_CD_GPIO)
    		{   
    			System.out.println("close, g_bPosOpenService1");
    		   	g_bPosOpenService1 = false;
    		}
			else if (m_SelectGPIO == ELOPOS_SECOND_CD_GPIO)
			{
    			System.out.println("close, g_bPosOpenService2");
    			g_bPosOpenService2 = false;
			}
    	   // The if/else below is the body of this condition, so the shared helpers are torn down
    	   // only when neither name is still held; otherwise only this instance is reset.
    	   if (!g_bPosOpenService1 && !g_bPosOpenService2)
    	   if (m_bIsLinux == false)
    	   {
    	       System.out.println("close, CloseWindow");    		   
    		   g_bSuspending = false;
    		   g_bResuming = false;
    		   // Blocks until the monitor's message thread has exited.
    		   g_Win32SystemMonitor.CloseWindow();
    		   g_Win32SystemMonitor = null;
    		   if (g_JLibUsbPOS != null)
    		   {
	    		   g_JLibUsbPOS.uninit();
	    		   g_JLibUsbPOS = null;
    		   }
    	   }
    	   else
    	   {
    		   System.out.println("close, g_JLibUsbPOS_Linux");
    		   g_JLibUsbPOS_Linux = null;
    	   }
    	   // Runs on every close of an open instance, so the instance can be opened again.
    	   m_bInitialized = false;
    	   m_gpioCDControl = null;
    	   m_gpioCDSense = null;
       }
   }

   public void open(String logicalDeviceName, EventCallbacks cb) throws JposException {
	   // Unknown names are rejected with JPOS_E_ILLEGAL, and so is a name that some instance
	   // already holds.
	   if (logicalDeviceName.equals(physicalDeviceName1))
	   {
		    m_gpioCDControl = gpioPortCDControl1;
		    m_gpioCDSense = gpioPortCDSense1;
			m_SelectGPIO = ELOPOS_FIRST_CD_GPIO;  
			System.out.println("open, ELOPOS_FIRST_CD_GPIO");
			if (g_bPosOpenService1)
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "The Service is opened already!");
			}
	    }
	    else if (logicalDeviceName.equals(physicalDeviceName2))
	    {
		    m_gpioCDControl = gpioPortCDControl2;
		    m_gpioCDSense = gpioPortCDSense1;
			m_SelectGPIO = ELOPOS_SECOND_CD_GPIO; 
			System.out.println("open, ELOPOS_SECOND_CD_GPIO");
			if (g_bPosOpenService2)
			{
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "The Service is opened already!");
			}
	    }
	    else
	    	throw new JposException(JposConst.JPOS_E_ILLEGAL, "The DeviceName is wrong!");
	    
       // An instance that is already open returns here, without creating helpers or claiming a
       // slot.
       if (m_bInitialized)
       {
		   return;
       }
       if (m_bIsLinux == false)
       {
		   // The first Windows open in the process creates and initializes the USB helper, sets up
		   // the pins once and then waits 1 s.
		   if (g_JLibUsbPOS == null)
		   {
			   g_JLibUsbPOS = new JLibUsbPOS();
	           System.out.println("open, g_JLibUsbPOS");		   
			   if (!g_JLibUsbPOS.init())
			   {
				   // dropped, so that the next open tries init again
				   g_JLibUsbPOS = null;
	               throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
			   }
			   synchronized (lock) { 
				   CashDrawerInitial();
			   }
			   Sleep(1000);
		   }
	       // Started once, with the suspend and resume flags cleared before its thread can set
	       // them.
	       if (g_Win32SystemMonitor == null)
	       {
	           g_bSuspending = false;
	           g_bResuming = false;
	           g_Win32SystemMonitor = new Win32SystemMonitor();	    	   
	       }
       }
       else if (g_JLibUsbPOS_Linux == null)
       {
           // On Linux open does not touch the hardware; the helper only runs shell commands later.
           g_JLibUsbPOS_Linux = new JLibUsbPOS_Linux();
           System.out.println("open, g_JLibUsbPOS_Linux");
       }
       
       // The slot flag is set only after every step that can throw, so a failed open leaves the
       // name free.
       m_bInitialized = true;
	   if (m_SelectGPIO== ELOPOS_FIRST_CD_GPIO)
	   {
		   System.out.println("open2, g_bPosOpenService1");
		   g_bPosOpenService1 = true;
	   }
	   else if (m_SelectGPIO == ELOPOS_SECOND_CD_GPIO)
	   {
		   System.out.println("open2, g_bPosOpenService2");
		   g_bPosOpenService2 = true;
	   } 
   }

   /**
    * Pulses the drawer. On Windows: full setup, one write, a 500 ms hold, then a second write; the
    * two drawers differ only in the index high byte (0x0F/0x0E versus 0x020F/0x020E). On Linux it
    * drives the drawer's control GPIO low, then high. ELOPOS_TWO_GPIO sends nothing.
    */
   public void openDrawer() throws JposException {
       if (!m_bInitialized) {
           throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
       }
       switch (m_SelectGPIO)
       {
           case ELOPOS_TWO_GPIO:
          	   break;
           case ELOPOS_FIRST_CD_GPIO:
       	   {
        	   System.out.println("openDrawer, ELOPOS_FIRST_CD_GPIO");        	   
    	       if (m_bIsLinux == false)
    	       {    	           
    	      	    synchronized (lock) { 
            		    CashDrawerInitial();
            		    Sleep(10);
    	       		    // The lock is held across the 500 ms hold, so the other drawer's status
    	       		    // reads and pulses wait until this pulse ends.
    	       		    g_JLibUsbPOS.usbControlMsg(65, 0, 0x40, 0x0F, m_buffer, 0, 200);
    	       		    Sleep(500);
                		g_JLibUsbPOS.usbControlMsg(65, 0, 0x40, 0x0E, m_buffer, 0, 200);
            	    }
    	       }
    	       else
    	       {
    	           synchronized (lock) {
    	               // The lock also covers the helper's 100 ms low period.
    	               g_JLibUsbPOS_Linux.openDrawer(m_gpioCDControl);
    	           }
    	       }
           }
        	   break;
           case ELOPOS_SECOND_CD_GPIO:
           { 
         	   System.out.println("openDrawer, ELOPOS_SECOND_CD_GPIO");
    	       if (m_bIsLinux == false)
    	       {
      	   	        synchronized (lock) { 
            		    CashDrawerInitial();
            		    Sleep(10);
    	       		    g_JLibUsbPOS.usbControlMsg(65, 0, 0x40, 0x020F, m_buffer, 0, 200);
    	       		    Sleep(500);
                		g_JLibUsbPOS.usbControlMsg(65, 0, 0x40, 0x020E, m_buffer, 0, 200);
            	    }
    	       }
    	       else
    	       {
    	           synchronized (lock) {
    	               g_JLibUsbPOS_Linux.openDrawer(m_gpioCDControl);
    	           }
    	       }
           }
        	   break;
           default:
        	   break;
       }
   }

   public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException {
       if (!m_bInitialized) {
           throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
       }
	   // Polls every 100 ms until the drawer is closed. Once the accumulated wait reaches
	   // beepTimeout, each poll instead beeps and sleeps beepDelay. For example, with beepTimeout
	   // 250 the sleeps at totals 0, 100 and 200 bring totaltime to 300, and every poll after that
	   // beeps. On Windows each getDrawerOpened call adds its own wait of at least 100 ms.
	   int timewait = 100;
	   int totaltime = 0;
	   while(getDrawerOpened())
	   {
		   if (totaltime < beepTimeout)
		   {
			   Sleep(timewait);
		       totaltime += timewait;
		   }
		   else
		   {
			   Toolkit.getDefaultToolkit().beep();
			   Sleep(beepDelay);
		   }
	   }
   }

   /**
    * Setup before each status read: four fixed writes plus a read-modify-write of index 0x020D.
    * Callers hold lock and need g_JLibUsbPOS to exist, which is true only on Windows after open.
    * It always returns true.
    */
   private boolean CashDrawerInitialStatus() throws JposException
   {
       System.out.println("CashDrawerInitialStatus");

       //enable buffer
       //
       g_JLibUsbPOS.usbControlMsg(65, 0, 0x0000, 0x000C, m_buffer, 0, 200);

       //set SEL pin to input mode
       //
       g_JLibUsbPOS.usbControlMsg(65, 0, 0x0000, 0x020C, m_buffer, 0, 200);
       
       //get external pin level.
       //
       m_buffer[0] = 0;
       m_buffer[1] = 0;
       System.out.println("m_buffer[0]="+m_buffer[0]);
       System.out.println("m_buffer[1]="+m_buffer[1]);
       g_JLibUsbPOS.usbControlMsg(193, 0, 0x0000, 0x020D, m_buffer, m_buffer.length, 200);
       System.out.println("m_buffer[0]="+m_buffer[0]);
       System.out.println("m_buffer[1]="+m_buffer[1]);

       short value;
       //set power on SSEL
       value = m_buffer[0];
       value = (short) (value << 8);
       value = (short)(value | (m_buffer[1] & 0xFF));
       System.out.println("value="+value);
       value = (short)(value | 0x0100);
       System.out.println("value="+value);
       g_JLibUsbPOS.usbControlMsg(65, 0, value, 0x020D, m_buffer, 0, 200);

       //set KEY0 to output mode
       //
       g_JLibUsbPOS.usbControlMsg(65, 0, 0x0100, 0x020F, m_buffer, 0, 200);

       return true;
   }

   /**
    * Full pin setup, run at the first open, after resume and before each pulse. It makes seven
    * fixed writes, then reads index 0x0014 and sets its 0x0200 bit if that bit is clear. It always
    * returns true.
    */
   private boolean CashDrawerInitial() throws JposException
   {
       System.out.println("CashDrawerInitial");

       //enable buffer
       //
       g_JLibUsbPOS.usbControlMsg(65, 0, 0x0000, 0x000C, m_buffer, 0, 200);
       
       //set SYS_LED to input mode
       //
       g_JLibUsbPOS.usbControlMsg(65, 0, 0x0000, 0x020C, m_buffer, 0, 200);
             
       //set SEL pin to output mode
       //
       g_JLibUsbPOS.usbControlMsg(65, 0, 0x0140, 0x000E, m_buffer, 0, 200);

       //set KEY0 to input mode
       //
       g_JLibUsbPOS.usbControlMsg(65, 0, 0x0240, 0x020E, m_buffer, 0, 200);

       //set power off KEY0
       //
       g_JLibUsbPOS.usbControlMsg(65, 0, 0x0100, 0x020F, m_buffer, 0, 200);
    
       //set KEY1 to input mode
       //
       g_JLibUsbPOS.usbControlMsg(65, 0, 0x0168, 0x000D, m_buffer, 0, 200);

       //set power off KEY1
       //
       g_JLibUsbPOS.usbControlMsg(65, 0, 0x0368, 0x020D, m_buffer, 0, 200);

       //get pull up/down
       //
       m_buffer[0] = 0;
       m_buffer[1] = 0;
       System.out.println("m_buffer[0]="+m_buffer[0]);
       System.out.println("m_buffer[1]="+m_buffer[1]);
       g_JLibUsbPOS.usbControlMsg(193, 0, 0x0000, 0x0014, m_buffer, m_buffer.length, 200);
       System.out.println("m_buffer[0]="+m_buffer[0]);
       System.out.println("m_buffer[1]="+m_buffer[1]);
       short PullUp;
       // The same byte-0-high assembly. For example, {0x01, 0x04} gives 0x0104, whose 0x0200 bit
       // is clear, so 0x0304 is written back; if the bit is already set, nothing is written.
       PullUp = m_buffer[0];
       PullUp = (short) (PullUp << 8);
       PullUp = (short) (PullUp | (m_buffer[1] & 0xFF));
       System.out.println("PullUp="+PullUp);
       if ((PullUp & 0x0200) == 0)
       {
       //set power on pull up SYS_LED
	       PullUp = (short) (PullUp | 0x0200);
	       System.out.println("PullUp="+PullUp);
	       g_JLibUsbPOS.usbControlMsg(65, 0, PullUp, 0x0014, m_buffer, 0, 200);
       }
       return true;
   }

   /**
    * Turns an interrupted sleep into JPOS_E_FAILURE, so any delay inside these sequences can abort
    * the calling operation.
    */
   private void Sleep(long ms) throws JposException
   {
   	try 
   	{
		Thread.sleep(ms);
	} 
	catch (Exception e) 
	{
		throw new JposException(JposConst.JPOS_E_FAILURE, "fail to delay!", e);
	}      	
   }   
   /********************WM_POWERBROADCAST****************
      Hidden window that receives the system power events
      (suspend / resume).
   *******************************************************/
   public class Win32SystemMonitor implements WinUser.WindowProc{		
     static final int WM_POWERBROADCAST = 0x0218;

     static final int PBT_APMPOWERSTATUSCHANGE = 0x000A;
     static final int PBT_APMRESUMESUSPEND = 0x0007;
     static final int PBT_APMSUSPEND = 0x0004;

     //The power setting change event broadcast
     static final int PBT_POWERSETTINGCHANGE = 32787;

	 /**
	  * Written by the message thread once the window exists; CloseWindow posts to it.
	  */
	 private HWND m_hWnd = null;
	 /**
	  * CloseWindow sets this to end the message loop. The thread sets m_bExitThread as its last
	  * step, so CloseWindow can wait for it.
	  */
	 private volatile Boolean m_bStopThread = false;
	 private volatile Boolean m_bExitThread = false;

	 public Win32SystemMonitor(){
		m_bStopThread = false;
		m_bExitThread = false;
	 	// A window's messages are retrieved on the thread that created it, so registration,
	 	// creation, the loop and teardown all run in this thread.
	 	new Thread(new Runnable()
	 	{
	 		// Create Windows Message.
	 		public void run()
			{	
	 			WString point_classname = new WString("AnotherWindowClass");
	 		    HMODULE point_module = Kernel32.INSTANCE.GetModuleHandle("");
		    	System.out.println("Win32SystemMonitor, Message Thread, enter");

	 		    WNDCLASSEX lpwcx = new WNDCLASSEX();
	 		    lpwcx.hInstance = point_module;
	 		    // JNA calls callback on this object for every message sent or posted to the hidden
	 		    // window.
	 		    lpwcx.lpfnWndProc = Win32SystemMonitor.this; //This is key!
	 		    lpwcx.lpszClassName = point_classname;
	 		    User32.INSTANCE.RegisterClassEx(lpwcx);
	 		
	 		    m_hWnd=User32.INSTANCE.CreateWindowEx(User32.WS_EX_TOPMOST, point_classname, 
	 		    			"hidden window, used only to catch the windows events", 0, 0, 0, 0, 0, null, null, point_module, null);
	 		     	   
	 		    MSG msg = new MSG();
	 		    // GetMessage blocks until a message for this window arrives. The WM_CLOSE that
	 		    // CloseWindow posts wakes it, and the loop condition then sees the stop flag.
	 		    while(!m_bStopThread && User32.INSTANCE.GetMessage(msg, m_hWnd, 0, 0)!=0){
	 			  User32.INSTANCE.TranslateMessage(msg);
	 			  User32.INSTANCE.DispatchMessage(msg);
	 		    }	    	    	   
	 		    
	 		    // Destroy the window and unregister the class on exit; a class cannot be
	 		    // unregistered while a window of it exists.
	 		    User32.INSTANCE.DestroyWindow(m_hWnd);
	 		    User32.INSTANCE.UnregisterClass(point_classname, point_module);

	 		    System.out.println("Win32SystemMonitor, Message Thread, exit");
		    	// Set last, so CloseWindow returns only after the window is destroyed and the
		    	// class unregistered.
		    	m_bExitThread = true;
				return;
	 		}
	 	}).start();
	 }
	  
	  //The Process Function of LowProcedure for windows messages
	  public LRESULT callback(HWND hWnd, int uMsg, WPARAM wParam, LPARAM lParam) {					  
		   // WM_DESTROY comes from the DestroyWindow call after the loop. WM_CLOSE is answered
		   // with 0 and not passed to DefWindowProc, so the post from CloseWindow does not itself
		   // destroy the window.
		   switch (uMsg){
	           case WinUser.WM_DESTROY: 
	           {
	        	   System.out.println("Win32SystemMonitor, WM_DESTROY");
				   User32.INSTANCE.PostQuitMessage(0);
				   return new LRESULT(0);
	           }
	           case WinUser.WM_CLOSE:
	        	   System.out.println("Win32SystemMonitor, WM_CLOSE");
	        	   return new LRESULT(0);
	           case WM_POWERBROADCAST:
	           {
	        	   onPowerChange(wParam, lParam);
	        	   return new LRESULT(0);
	           }
	           default:	           
		   		return User32.INSTANCE.DefWindowProc(hWnd, uMsg, wParam, lParam);
		   }
	  } 
		
      /**
       * Suspend raises g_bSuspending. Resume clears it and raises g_bResuming, which the next
       * Windows getDrawerOpened consumes. Other power events, including PBT_APMPOWERSTATUSCHANGE
       * and PBT_POWERSETTINGCHANGE, change nothing.
       */
      protected void onPowerChange(WPARAM wParam, LPARAM lParam) {
          //Note: lParam NULL
          switch(wParam.intValue()) {
          case PBT_APMSUSPEND:
          {
        	  System.out.println("Win32SystemMonitor, onPowerChange(), PBT_APMSUSPEND");
        	  g_bSuspending = true;
              break;
          }
          case PBT_APMRESUMESUSPEND:
          {
        	  System.out.println("Win32SystemMonitor, onPowerChange(), PBT_APMRESUMESUSPEND");
        	  g_bSuspending = false;
        	  g_bResuming = true;
              break;
          }
          }
      }
	
      /**
       * Sets the stop flag, wakes the loop with WM_CLOSE, then polls every 100 ms until the thread
       * reports it has exited. An interrupt during the wait comes out as JPOS_E_FAILURE.
       */
      public void CloseWindow() throws JposException {
    	  System.out.println("Win32SystemMonitor, CloseWindow() Enter");
		  m_bStopThread = true;
		  User32.INSTANCE.PostMessage(this.m_hWnd, WinUser.WM_CLOSE, new WPARAM(0), new LPARAM(0));		   
		  while (!m_bExitThread)
		  {
         	try {
     			Thread.sleep(100);
     		} catch (Exception e) {
     			throw new JposException(JposConst.JPOS_E_FAILURE, "fail to delay!", e);
     		}    	   
		  }
    	  System.out.println("Win32SystemMonitor, CloseWindow() Exit");
      }
  }   

   private static final String physicalDeviceDescription = "EloPOS Cash Drawer(JavaPOS)";
   public static final String physicalDeviceName = "EloPOS";
   /**
    * The logical names open accepts; the factory maps the same strings to this class.
    */
   public static final String physicalDeviceName1 = "EloPOSCD1";
   public static final String physicalDeviceName2 = "EloPOSCD2";
   /**
    * Directory names under /sys/class/gpio, used by the Linux helper.
    */
   private static final String gpioPortCDControl1 = "gpio167";
   private static final String gpioPortCDControl2 = "gpio166";
   private static final String gpioPortCDSense1 = "gpio170";
   private static final String gpioPortCDSense2 = "gpio169";

/**
 * Reads or changes sysfs GPIO files by running shell commands, and holds no state of its own.
 */
public class JLibUsbPOS_Linux
{
    /**
     * Only a state of 1 counts as open; 0 and the -1 error value both count as closed.
     */
    public boolean isOpen(String _gpio)
    {
    	int status;
    	
    	status = getState(_gpio);
    	System.out.println("getState(port="+_gpio+"), state="+status);
    	if (status == 1){
    		return true;
    	}
        return false;
    }

	/**
	 * Writing "low" or "high" to a sysfs direction file makes the pin an output at that level, so
	 * this gives a 100 ms low pulse. An interrupted sleep is printed, and the line is still set
	 * high.
	 */
	public void openDrawer( final String gpio) {
		// pulse the control line low, then back high
		setDirection(gpio, "low");
	    try {
	    	Thread.sleep(100);
		} catch (Exception e) {
            System.out.println("Exception="+e);
		}
	    setDirection(gpio, "high");
	}

    /**
     * Reads all of cat's output and parses its first character: "1\n" gives 1 and "0\n" gives 0.
     * No output, a non-digit first character or an IOException gives -1.
     */
    private int getState(String _gpio)
    {
    	String cmdget = String.format("cat /sys/class/gpio/%s/value", _gpio);
        try {
        	Process proc = Runtime.getRuntime().exec(cmdget);
            // Read the output
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
        	try{
        		String value = builder.toString();
            	if (value.equals("")) {
            		return -1;
            	}
            	int state = Integer.parseInt(value.substring(0, 1));
            	return state;
            }catch (final NumberFormatException e){
        		return -1;
        	}	
        }
        catch (final IOException e)
        {
        	return -1;
        }
    }
    
	private void setDirection( final String _gpio, final String value) {
	    Process proc = null;
	    String cmd = String.format("echo %s > /sys/class/gpio/%s/direction", value, _gpio);
	    System.out.println("setDirection, cmd="+cmd);	    
	    try {
	      // Runs through sh -c because the > redirection needs a shell; exec of a single string
	      // would hand it to echo as a plain argument.
	      proc = Runtime.getRuntime().exec( new String[] { "sh", "-c", cmd });
	      // Waits for the command to finish, then prints its output and error text. Failures are
	      // printed, not thrown.
	      proc.waitFor();
	      BufferedReader inputBuffer = new BufferedReader( new InputStreamReader( proc.getInputStream() ) );
	      String outputLine;
	      while ( (outputLine = inputBuffer.readLine()) != null) {
	          System.out.println( outputLine );
	      }
	
	      BufferedReader errorBuffer = new BufferedReader( new InputStreamReader( proc.getErrorStream() ) );
	      String errorLine;
	      while ( (errorLine = errorBuffer.readLine()) != null ){
	          System.out.println( errorLine );
	      }
	    } catch (final Error err) {
            System.out.println("Error="+err);
	    } catch (final Exception ex) {
            System.out.println("Exception="+ex);
	    } finally {
	      proc.destroy();
	    }
	}
}
}
