/*
 * Drives one or two cash drawers for a JavaPOS service. On Linux it works through sysfs GPIO files
 * using shell commands, and on Windows it reads and writes I/O port bytes through EloJPosIO. Each
 * instance serves the one logical device chosen by name in open. The hardware helpers, the Windows
 * power monitor and the per-drawer open flags are static and shared by all instances. The first
 * successful open builds the shared helpers, and the close that leaves neither drawer flag set
 * tears them down. On Windows a hidden-window message thread records suspend and resume, so
 * getDrawerOpened returns the cached state while suspended and reruns the port handshake after
 * resume.
 */
package com.brivetor.jpos;

import com.sun.jna.Platform;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

class EloCashDrawerPosMini implements EloCashDrawer {

    /**
     * Shared Windows port helper, created and initialised by the first Windows open and
     * uninitialised and cleared by the last close.
     */
    private static EloJPosIO g_EloJPosIO = null;
    /**
     * Shared Linux helper, created by the first Linux open and dropped by the close that leaves
     * both drawer flags false.
     */
    private static EloJPosIO_Linux g_EloJPosIO_Linux = null;
    /**
     * Non-null only after CashDrawerInitial has succeeded, so open uses it to run that handshake
     * once per setup rather than once per instance.
     */
    private static Win32SystemMonitor g_Win32SystemMonitor = null;

    private static final int NO_ELOPOSMINI = 0;
    private static final int ELOPOSMINI_TWO_GPIO = 1;
    private static final int ELOPOSMINI_FIRST_CD_GPIO = 2;
    private static final int ELOPOSMINI_SECOND_CD_GPIO = 3;
    private boolean m_bIsLinux = true;
    /**
     * Set by open to the first or second drawer slot. openDrawer does nothing for any other value,
     * and close uses it to clear the matching static flag.
     */
    private int m_SelectGPIO = NO_ELOPOSMINI;

    /**
     * Per-instance gate: getDrawerOpened, openDrawer and waitForDrawerClose throw JPOS_E_NOSERVICE
     * while this is false.
     */
    private boolean m_bInitialized ;
    /**
     * Last sensed state, returned unchanged on Windows while suspended and on the call that
     * handles a resume.
     */
    private boolean m_bOpenStatus ;

    /**
     * One process-wide flag per logical drawer, so each drawer can be open in only one instance at
     * a time.
     */
    private static boolean g_bPosMiniOpenService1 = false;
    private static boolean g_bPosMiniOpenService2 = false;
    /**
     * Volatile because the monitor's message thread writes these flags and caller threads read
     * them.
     */
    private static volatile boolean g_bSuspending = false;
    private static volatile boolean g_bResuming = false;

    /**
     * getClass returns the same Class object for every instance, so this lock serialises hardware
     * access across both drawers, which share the static helpers.
     */
    private Object lock = this.getClass();

    private String m_gpioCDControl = null;
    private String m_gpioCDSense = null;

    private static final String physicalDeviceDescription = "EloPOS Pack Cash Drawer(JavaPOS)";
    public static final String physicalDeviceName = "EloPOSPack";
    public static final String physicalDeviceName1 = "EloPOSPackCD1";
    public static final String physicalDeviceName2 = "EloPOSPackCD2";

    /**
     * Directory names under /sys/class/gpio. Open pairs control 1 with sense 1 for the first
     * drawer.
     */
    private static final String gpioPortCDControl1 = "gpio167";
    private static final String gpioPortCDControl2 = "gpio166";
    private static final String gpioPortCDSense1 = "gpio170";
    private static final String gpioPortCDSense2 = "gpio169";

    /**
     * The constructor starts a thread that owns a hidden window whose window procedure is this
     * object, so callback runs on that thread.
     */
    public class Win32SystemMonitor  implements WinUser.WindowProc {

        /**
         * Win32 message and power-event codes; only WM_POWERBROADCAST, PBT_APMSUSPEND and
         * PBT_APMRESUMESUSPEND are acted on.
         */
        static final int WM_POWERBROADCAST = 536;
        static final int PBT_APMPOWERSTATUSCHANGE = 10;
        static final int PBT_APMRESUMESUSPEND = 7; //which is send as a notification that the system is resuming from hibernation (hibernate) or stand-by (sleep).
        static final int PBT_APMSUSPEND =4;
        static final int PBT_POWERSETTINGCHANGE = 32787;
        private WinDef.HWND m_hWnd = null;
        /**
         * Volatile because CloseWindow's caller sets the stop flag while the message thread reads
         * it, and the message thread sets the exit flag while CloseWindow polls it.
         */
        private volatile Boolean m_bStopThread =  false;
        private volatile Boolean m_bExitThread =  false;

        public Win32SystemMonitor () {
            m_bStopThread = false;
            m_bExitThread = false;
            new Thread(new Runnable(){
                public void run() {
                    WString className = new WString("AnotherWindowClass");
                    WinDef.HMODULE hModule = Kernel32.INSTANCE.GetModuleHandle("");

                    System.out.println("Win32SystemMonitor, Message Thread, enter");
                    WinUser.WNDCLASSEX wClass = new WinUser.WNDCLASSEX();
                    wClass.hInstance = hModule;
                    // Routes every message sent to the hidden window into callback below.
                    wClass.lpfnWndProc = Win32SystemMonitor.this;
                    wClass.lpszClassName = className;
                    // register window class
                    User32.INSTANCE.RegisterClassEx(wClass);
                    // create new window
                    m_hWnd = User32.INSTANCE.CreateWindowEx(
                            User32.WS_EX_TOPMOST,
                            className,
                            "hidden window, used only to catch the windows events",
                            0, 0, 0, 0, 0,
                            null,
                            null,
                            hModule,
                            null  // No extra data
                    );
                    WinUser.MSG msg = new WinUser.MSG();
                    // GetMessage blocks until a message arrives and returns 0 on WM_QUIT. The stop
                    // flag is tested only between messages, which is why CloseWindow posts a
                    // message after setting it.
                    while ((false == m_bStopThread) &&
                            (User32.INSTANCE.GetMessage(msg, m_hWnd, 0, 0) != 0))
                    {
                            User32.INSTANCE.TranslateMessage(msg);
                            User32.INSTANCE.DispatchMessage(msg);
                        }
                    // Clean up: the window goes first, as a class cannot be unregistered while a
                    // window of it exists.
                    User32.INSTANCE.DestroyWindow(m_hWnd);
                    User32.INSTANCE.UnregisterClass(className, hModule);

                    System.out.println("Win32SystemMonitor, Message Thread, exit");
                    // Set only after the window is destroyed and the class unregistered, so
                    // CloseWindow returns after cleanup is complete.
                    m_bExitThread = true;
                    }
                }).start();
        }

        public WinDef.LRESULT callback(WinDef.HWND hwnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
            switch (uMsg) {
                // Returning 0 without DefWindowProc keeps the window alive; the loop instead sees
                // the stop flag and destroys the window itself.
                case WinUser.WM_CLOSE:
                    {
                        System.out.println("Win32SystemMonitor, WM_CLOSE");
                        return new WinDef.LRESULT(0);
                    }
                case WinUser.WM_DESTROY:
                    {
                        System.out.println("Win32SystemMonitor, WM_DESTROY");
                        // Makes GetMessage return 0, which ends the message loop.
                        User32.INSTANCE.PostQuitMessage(0);
                        return new WinDef.LRESULT(0);
                    }
                case WM_POWERBROADCAST:
                    onPowerChange(wParam, lParam);
                    return new WinDef.LRESULT(0); 
            }
            return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
        }

        protected void onPowerChange(WinDef.WPARAM wParam, WinDef.LPARAM lParam) {

            // Only the suspend and resume events change the flags; every other event,
            // PBT_APMPOWERSTATUSCHANGE included, falls through to default.
            switch (wParam.intValue()) {
                case PBT_APMSUSPEND:
                        System.out.println("Win32SystemMonitor, onPowerChange(), PBT_APMSUSPEND");
                        // Suspending.
                        g_bSuspending = true;
                    break;
                case PBT_APMRESUMESUSPEND:
                        System.out.println("Win32SystemMonitor, onPowerChange(), PBT_APMRESUMESUSPEND");
                        // Resuming.
                        g_bSuspending = false;
                        // Consumed once by the next Windows getDrawerOpened, which clears it and
                        // reruns the handshake.
                        g_bResuming = true;
                    break;
                default:
                    // Unknown type.
                    break;
            }            
        }

        /**
         * Blocks the caller until the message thread has exited, checking every 100 ms. An
         * interrupted sleep becomes a JposException with JPOS_E_FAILURE.
         */
        public void CloseWindow() throws JposException {
            System.out.println("Win32SystemMonitor, CloseWindow() Enter");
            // Set before posting, so when GetMessage returns for this WM_CLOSE the loop condition
            // sees it and stops.
            m_bStopThread = true;
            User32.INSTANCE.PostMessage(m_hWnd,
                                WinUser.WM_CLOSE,
                                new WinDef.WPARAM(0),
                                new WinDef.LPARAM(0));
            while (false == m_bExitThread)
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

    /**
     * Holds no state; each call runs a shell command against sysfs GPIO files, and callers hold
     * lock around it.
     */
    public class EloJPosIO_Linux {
        public boolean isOpen(String gpioName){

            // getState yields 1, 0 or -1, and only 1 counts as open, so a failed read reports the
            // drawer as closed.
            if(getState(gpioName)==1){
                return true;
            }
            else{
                return false;
            }
        }

        public void openDrawer(String gpioName){

            // Writing "low" or "high" to a sysfs direction file makes the pin an output at that
            // level, so the pin is held low for about 100 ms and then released high.
            setDirection(gpioName,"low");
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // An interrupted sleep is only printed; the pin is still set high afterwards.
                System.out.println("Exception=" +e);
            }
            setDirection(gpioName,"high");
        }

        private int getState(String gpioName)
        {
            // No shell syntax is needed here, so the single-string exec, which splits on
            // whitespace, is enough.
            String commandString = String.format("cat /sys/class/gpio/%s/value",gpioName);
            Process p;
            try {
                p = Runtime.getRuntime().exec(commandString);
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String aux = "";
                // Joins all output lines, each followed by a newline.
                while ((aux = in.readLine()) != null) {
                    builder.append(aux);
                    builder.append("\n");
                }
                try {
                    String tmp = builder.toString();
                    // Empty output, for example when the file cannot be read, gives -1.
                    if(tmp.equals(""))
                    {
                        return -1;
                    }
                    // Only the first character is parsed: "1\n" gives 1 and "0\n" gives 0, while
                    // text starting with a non-digit throws and yields -1.
                    return Integer.parseInt(tmp.substring(0, 1));
                } catch (NumberFormatException ex) {
                }
                return -1;
            } catch (IOException e) {
            }
            // An IOException from exec or from reading also yields -1.
            return -1;
        }

        private void setDirection(String gpioName,String dir) {
            String[] cmdarray = new String[3];
            // The > redirection needs a shell, so the command runs through sh -c as a
            // three-element array.
            String commandString = String.format("echo %s > /sys/class/gpio/%s/direction", dir,gpioName);
            Process cmd = null;
            try {
                cmdarray[0] = "sh";
                cmdarray[1] = "-c";
                cmdarray[2] = commandString;
                cmd = Runtime.getRuntime().exec(cmdarray);
                // The process runs to completion before its stdout and stderr are read and
                // printed.
                cmd.waitFor();
                BufferedReader br;
                br = new BufferedReader(new InputStreamReader(cmd.getInputStream()));
                for (String s; (s = br.readLine()) != null;) {
                    System.out.println(s);
                }

                br = new BufferedReader(new InputStreamReader(cmd.getErrorStream()));
                for (String s; (s = br.readLine()) != null;) {
                    System.out.println(s);
                }
            } catch (Error e) {
               System.out.println("Error=" + e);
            } catch (Exception e) {
               System.out.println("Exception=" + e);
            } finally {
               cmd.destroy();
            }
        }
    }

    public EloCashDrawerPosMini() {
         m_bInitialized = false;
         m_bOpenStatus = false;
         // The platform is fixed per instance at construction using JNA's Platform check.
         m_bIsLinux = Platform.isLinux();
         if (m_bIsLinux == true) {
             System.out.println("Linux");
         }
         else {
             System.out.println("Windows");
         }
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException {
        return physicalDeviceDescription;
    }

    @Override
    public String getPhysicalDeviceName() throws JposException {
        return physicalDeviceName;
    }

    @Override
    public boolean getDrawerOpened() throws JposException {
        if (false == m_bInitialized) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
        }

        if (true == m_bIsLinux) {
            synchronized(lock) {
                if(g_EloJPosIO_Linux.isOpen(m_gpioCDSense)) {
                    m_bOpenStatus = true;
                }
                else {
                    m_bOpenStatus = false;
                }
            }
        }
        else {
            // Between suspend and resume the ports are left untouched and the cached state is
            // returned.
            if (true == g_bSuspending) {
                System.out.println("getDrawerOpened, Between suspend and resume...");
                return m_bOpenStatus;
            }
            else if (true == g_bResuming) {
                // Cleared first so only one call performs the reinitialisation. That call waits 2
                // s, reruns the handshake and waits 1 s more. It ignores the handshake result and
                // returns the cached state without a fresh read.
                g_bResuming = false;
                System.out.println("getDrawerOpened, Resuming...");
                Sleep(2 * 1000);

                synchronized(lock) {
                    CashDrawerInitial();
                }
                Sleep(1 * 1000);
                return m_bOpenStatus;
            }
            synchronized(lock) {
                // Query step: 4 is written to 0xB3, then 0xEE to 0xB2, and after 100 ms the reply
                // is read back from 0xB3.
                g_EloJPosIO.outport_byte((short)0xB3, (byte)4);
                g_EloJPosIO.outport_byte((short)0xB2, (byte)0xEE);
                Sleep(100);

                // Only bit 0x02 matters: a read of 0x03 gives 0x03 & 0x02 = 0x02, so the drawer is
                // open; a read of 0x01 gives 0, so it is closed.
                if ((g_EloJPosIO.inport_byte((short)0xB3) & 0x02) == 0x02) {
                    m_bOpenStatus = true;
                }
                else {
                    m_bOpenStatus = false;
                }
            }
        }
        return m_bOpenStatus;
    }

    @Override
    public void close() throws JposException {
        if (true == m_bInitialized) {
            if (ELOPOSMINI_FIRST_CD_GPIO == m_SelectGPIO) {
                System.out.println("close, g_bPosMiniOpenService1");
                g_bPosMiniOpenService1 = false;
            }
            else if (ELOPOSMINI_SECOND_CD_GPIO == m_SelectGPIO) {
                System.out.println("close, g_bPosMiniOpenService2");
                g_bPosMiniOpenService2 = false;
            }

            // Shared teardown happens only once neither drawer remains open in any instance.
            if ((false == g_bPosMiniOpenService1) && (false ==g_bPosMiniOpenService2)) {
                if (true == m_bIsLinux) {
                    System.out.println("close, g_EloJPosIO_Linux");
                    if (null != g_EloJPosIO_Linux) {
                        g_EloJPosIO_Linux = null;
                    }
                }
                else {
                    System.out.println("close, CloseWindow");
                    g_bSuspending = false;
                    g_bResuming = false;
                    // The monitor is stopped, blocking until its thread ends, before the port
                    // helper is uninitialised.
                    g_Win32SystemMonitor.CloseWindow();
                    g_Win32SystemMonitor = null;

                    if (null != g_EloJPosIO) {
                        g_EloJPosIO.uninit();
                        g_EloJPosIO = null;
                    }
                }
            }
            // Resetting instance state lets open run again on this object.
            m_bInitialized = false;
            m_gpioCDControl = null;
            m_gpioCDSense = null;
        }
    }

    @Override
    public void open(String logicalDeviceName, EventCallbacks cb) throws JposException {

        // The name must match exactly, as equals is case-sensitive, and a null name throws
        // NullPointerException here.
        if (logicalDeviceName.equals(physicalDeviceName1)) {
            m_gpioCDControl = gpioPortCDControl1;
            m_gpioCDSense = gpioPortCDSense1;
            m_SelectGPIO = ELOPOSMINI_FIRST_CD_GPIO;
            System.out.println("open, ELOPOSMINI_FIRST_CD_GPIO");
            if (g_bPosMiniOpenService1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "The Service is opened already!");
            }
        }
        else if (logicalDeviceName.equals(physicalDeviceName2)) {
            m_gpioCDControl = gpioPortCDControl2;
            m_gpioCDSense = gpioPortCDSense1;
            m_SelectGPIO = ELOPOSMINI_SECOND_CD_GPIO;
            System.out.println("open, ELOPOSMINI_SECOND_CD_GPIO");
            if (g_bPosMiniOpenService2) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "The Service is opened already!");
            }
        }
        else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The DeviceName is wrong!");
        }

        // An instance that is already initialised returns here and leaves the shared objects and
        // flags as they are.
        if (true == m_bInitialized) {
            return;
        }

        if (true == m_bIsLinux) {
            if (null == g_EloJPosIO_Linux) {
                g_EloJPosIO_Linux = new EloJPosIO_Linux();
                System.out.println("open, g_EloJPosIO_Linux");
            }
        }
        else {
            if (null == g_EloJPosIO) {
                g_EloJPosIO = new EloJPosIO();
                System.out.println("open, g_EloJPosIO");
                // On init failure the helper is dropped so that a later open starts again from
                // scratch.
                if (false == g_EloJPosIO.init()) {
                    // dropped, so that the next open tries init again
                    g_EloJPosIO = null;
                    throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
                }
            }
            if (null == g_Win32SystemMonitor) {
                if (false == CashDrawerInitial()) {
                    g_EloJPosIO.uninit();
                    g_EloJPosIO = null;
                    throw new JposException(JposConst.JPOS_E_NOSERVICE, "Failed to initialize cash drawer!");
                }
                // The flags are reset before the monitor thread starts, so an event left from an
                // earlier session cannot trigger a reinitialisation.
                g_bSuspending = false;
                g_bResuming = false;
                g_Win32SystemMonitor = new Win32SystemMonitor();
            }
        }

        // The flags are set only after every setup step has succeeded, so a failed open leaves the
        // drawer slot free.
        m_bInitialized = true;
        if (ELOPOSMINI_FIRST_CD_GPIO == m_SelectGPIO) {
            System.out.println("open2, g_bPosMiniOpenService1");
            g_bPosMiniOpenService1 = true;
        }
        else if (ELOPOSMINI_SECOND_CD_GPIO == m_SelectGPIO) {
            System.out.println("open2, g_bPosMiniOpenService2");
            g_bPosMiniOpenService2 = true;
        }
    }

    @Override
    public void openDrawer() throws JposException {
        if (false == m_bInitialized) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
        }

        if (ELOPOSMINI_FIRST_CD_GPIO == m_SelectGPIO) {
            System.out.println("openDrawer, ELOPOSMINI_FIRST_CD_GPIO");
            if (true == m_bIsLinux) {
                synchronized(lock) {
                        g_EloJPosIO_Linux.openDrawer(m_gpioCDControl);
                }
            }
            else {
                synchronized(lock) {
                    // Each drawer gets two command bytes written to 0xB3, each followed by 0xEE to
                    // 0xB2, with 200 ms between them and 10 ms after: 1 then 9 for the first
                    // drawer, 5 then 0xA for the second.
                    g_EloJPosIO.outport_byte((short)0xB3, (byte)1);
                    g_EloJPosIO.outport_byte((short)0xB2, (byte)0xEE);
                    Sleep(200);
                    g_EloJPosIO.outport_byte((short)0xB3, (byte)9);
                    g_EloJPosIO.outport_byte((short)0xB2, (byte)0xEE);
                    Sleep(10);
                }
            }
        }
        else if (ELOPOSMINI_SECOND_CD_GPIO == m_SelectGPIO) {
            System.out.println("openDrawer, ELOPOSMINI_SECOND_CD_GPIO");
            if (true == m_bIsLinux) {
                synchronized(lock) {
                        g_EloJPosIO_Linux.openDrawer(m_gpioCDControl);
                }
            }
            else {
                synchronized(lock) {
                    g_EloJPosIO.outport_byte((short)0xB3, (byte)5);
                    g_EloJPosIO.outport_byte((short)0xB2, (byte)0xEE);
                    Sleep(200);
                    g_EloJPosIO.outport_byte((short)0xB3, (byte)0xA);
                    g_EloJPosIO.outport_byte((short)0xB2, (byte)0xEE);
                    Sleep(10);
                }
            }
        }
    }

    /**
     * Polls every 100 ms. Once about beepTimeout ms of sleeps are counted, it beeps every beepDelay
     * ms and never returns while the drawer stays open. On Windows each getDrawerOpened also sleeps
     * 100 ms, so beepTimeout = 1000 gives 10 polls taking about 2 s before beeping starts.
     */
    @Override
    public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException {
        if (false == m_bInitialized) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
        }

        // tout counts only the sleeps in the waiting phase; time spent inside getDrawerOpened is
        // not added.
        int tout = 0;
        int sleepInterval = 100;

        while (getDrawerOpened()) {
            if (tout < beepTimeout) {
                Sleep( sleepInterval );
                tout += sleepInterval;
            } else {
                // Once the timeout is reached, every loop pass beeps once and sleeps beepDelay ms,
                // then checks the drawer again.
                Toolkit.getDefaultToolkit().beep();
                Sleep( beepDelay );
            }
        }
    }

    /**
     * Each step writes a value to 0xB3, waits 10 ms, writes 0xEE to 0xB2, then polls 0xB3 up to 10
     * times, 10 ms apart, for an expected reply. Callers must hold lock or be the single setup
     * path in open.
     */
    private boolean CashDrawerInitial() throws JposException {

        boolean bRet = false;
        byte status1 = (byte)0xff;

        g_EloJPosIO.outport_byte((short)0xB3, (byte)0);
        Sleep(10);
        g_EloJPosIO.outport_byte((short)0xB2, (byte)0xEE);

        for( byte idx = 0; idx < 10; idx++ ){
            Sleep(10);
            status1 = g_EloJPosIO.inport_byte((short)0xB3);
            if (status1 == (byte)0xF1) {
                break;
            }
        }
        // Only a final reading of exactly 0xFF leads to the second sequence; any other last value
        // falls to the else branch and returns true, for example a last read of 0x00.
        if (status1 == (byte)0xFF) {
            // The second sequence writes 2 and waits for 0xF2, then writes 0 and waits for 0xF1.
            // It returns true only when that 0xF1 is seen and false otherwise.
            g_EloJPosIO.outport_byte((short)0xB3, (byte)2);
            Sleep(10);
            g_EloJPosIO.outport_byte((short)0xB2, (byte)0xEE);
            for( byte idx = 0; idx < 10; idx++ ) {
                Sleep(10);
                status1 = g_EloJPosIO.inport_byte((short)0xB3);
                if (status1 == (byte)0xF2) {
                  break;
                }
            }
            if (status1 == (byte)0xF2) {
                g_EloJPosIO.outport_byte((short)0xB3, (byte)0);
                Sleep(10);
                g_EloJPosIO.outport_byte((short)0xB2, (byte)0xEE);
                for( byte idx = 0; idx < 10; idx++ ) {
                    Sleep(10);
                    status1 = g_EloJPosIO.inport_byte((short)0xB3);
                    if (status1 == (byte)0xF1) {
                        return true;
                    }
                }
            }
        }
        else {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Turns an interruption into a JposException with JPOS_E_FAILURE, so it reaches JavaPOS
     * callers as a device error.
     */
    private void Sleep(long ms) throws JposException {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "fail to delay!", e);
        }

    }

}
