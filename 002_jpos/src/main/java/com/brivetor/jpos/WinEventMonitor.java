package com.brivetor.jpos;

import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import jpos.JposException;

/*
* WinEventMonitor.java
*
* Windows only: a hidden window on its own thread receives WM_POWERBROADCAST and sets the static
* suspend and resume flags that the drawer classes read.
*
*/
public class WinEventMonitor implements WinUser.WindowProc {

	static final int WM_POWERBROADCAST = 0x0218;
	static final int PBT_APMRESUMESUSPEND = 0x0007;
	static final int PBT_APMSUSPEND = 0x0004;

	public static volatile boolean bSuspending = false;
	public static volatile boolean bResuming = false;

	private WinDef.HWND m_hWnd = null;
	private volatile boolean m_bStopThread = false;
	private volatile boolean m_bExitThread = false;

	/**
	 * The window is created and pumped on one new thread, because Windows delivers a window's
	 * messages only to the thread that created it.
	 */
	public WinEventMonitor() {
		new Thread(new Runnable() {
			public void run() {
				WString className = new WString("AnotherWindowClass");
				WinDef.HMODULE hModule = Kernel32.INSTANCE.GetModuleHandle("");
				Log.i("WinEventMonitor: message thread: enter");

				WinUser.WNDCLASSEX wClass = new WinUser.WNDCLASSEX();
				wClass.hInstance = hModule;
				wClass.lpfnWndProc = WinEventMonitor.this;
				wClass.lpszClassName = className;
				User32.INSTANCE.RegisterClassEx(wClass);
				m_hWnd = User32.INSTANCE.CreateWindowEx(User32.WS_EX_TOPMOST, className,
						"hidden window, used only to catch the windows events", 0, 0, 0, 0, 0,
						null, null, hModule, null);

				// GetMessage blocks, so the stop flag is checked only after the next message;
				// CloseWindow posts WM_CLOSE to wake this loop.
				WinUser.MSG msg = new WinUser.MSG();
				while (!m_bStopThread && User32.INSTANCE.GetMessage(msg, m_hWnd, 0, 0) != 0) {
					User32.INSTANCE.TranslateMessage(msg);
					User32.INSTANCE.DispatchMessage(msg);
				}
				// The window goes first: a class cannot be unregistered while a window of it exists.
				User32.INSTANCE.DestroyWindow(m_hWnd);
				User32.INSTANCE.UnregisterClass(className, hModule);

				Log.i("WinEventMonitor: message thread: exit");
				m_bExitThread = true;
			}
		}).start();
	}

	public WinDef.LRESULT callback(WinDef.HWND hwnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
		switch (uMsg) {
		case WinUser.WM_CLOSE:
			return new WinDef.LRESULT(0);
		case WinUser.WM_DESTROY:
			User32.INSTANCE.PostQuitMessage(0);
			return new WinDef.LRESULT(0);
		case WM_POWERBROADCAST:
			if (wParam.intValue() == PBT_APMSUSPEND) {
				Log.i("WinEventMonitor: PBT_APMSUSPEND");
				bSuspending = true;
			} else if (wParam.intValue() == PBT_APMRESUMESUSPEND) {
				Log.i("WinEventMonitor: PBT_APMRESUMESUSPEND");
				bSuspending = false;
				bResuming = true;
			}
			return new WinDef.LRESULT(0);
		default:
			return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
		}
	}

	/** Stops the message thread and waits, polling every 100 ms, until it has exited. */
	public void CloseWindow() throws JposException {
		m_bStopThread = true;
		User32.INSTANCE.PostMessage(m_hWnd, WinUser.WM_CLOSE, new WinDef.WPARAM(0), new WinDef.LPARAM(0));
		while (!m_bExitThread) {
			Util.sleep(100);
		}
	}
}
