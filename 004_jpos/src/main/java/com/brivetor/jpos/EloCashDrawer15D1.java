/*
 * Drives the 15D1 drawer through a JFTD2XXX handle instead of raw ports. open initializes the
 * handle and applies the '0' bit mode, getDrawerOpened tests bit 2 of the current bit mode, and
 * openDrawer switches to the '3' mode for 200 ms and back. Every hardware method throws
 * JPOS_E_NOSERVICE until open succeeds, and close uninitializes and drops the handle.
 */
package com.brivetor.jpos;

import java.awt.Toolkit;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

class EloCashDrawer15D1 implements EloCashDrawer {

	public EloCashDrawer15D1() {
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		return physicalDeviceName;
	}

	public boolean getDrawerOpened() throws JposException {
		if (deviceHandle == null)
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"The Service is not available!");

		// A mode value with bit 2 set, such as 0x04 or 0x0C, counts as open, and 0x03 counts as
		// shut.
		if ((deviceHandle.get_bit_mode() & 4) == 0)
			return false;
		else
			return true;
	}

	public void close() throws JposException {
		if (deviceHandle != null)
			deviceHandle.uninit();
		deviceHandle = null;
	}

	public void open(String logicalName, EventCallbacks eventCallbacks)
			throws JposException {
		if (deviceHandle == null) {
			deviceHandle = new JFTD2XXX();
			if (!deviceHandle.init()) {
				// dropped, so that the next open tries init again
				deviceHandle = null;
				throw new JposException(JposConst.JPOS_E_NOSERVICE,
						"The Service is not available!");
			} else
				deviceHandle.set_bit_mode('0', ' ');
		}
	}

	public void openDrawer() throws JposException {
		if (deviceHandle == null) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"The Service is not available!");
		}

		// An open drawer is left alone. After the pulse, the handle is put back into the '0' mode
		// that open leaves it in.
		if (getDrawerOpened())
			return;

		deviceHandle.set_bit_mode('3', ' ');
		try {
			Thread.sleep(200);
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"fail to delay!", e);
		}
		deviceHandle.set_bit_mode('0', ' ');
	}

	public void waitForDrawerClose(int beepTimeout, int beepFrequency,
			int beepDuration, int beepDelay) throws JposException {

		if (deviceHandle == null) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"The Service is not available!");
		}

		// Silent 100 ms polls run until beepTimeout is reached, then a beep sounds every beepDelay
		// ms until the drawer shuts. A beepTimeout of 0 or less beeps from the first pass.
		int sleepTime = 100;
		int pollDelay = 0;
		while (getDrawerOpened()) {
			if (pollDelay < beepTimeout) {
				try {
					Thread.sleep(sleepTime);
				} catch (Exception e) {
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"fail to delay!", e);
				}
				pollDelay = pollDelay + sleepTime;
			} else {
				Toolkit.getDefaultToolkit().beep();
				try {
					Thread.sleep(beepDelay);
				} catch (Exception e) {
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"fail to delay!", e);
				}
			}
		}
	}

	private JFTD2XXX deviceHandle = null;
	private static final String physicalDeviceDescription = "Elo 15D1 Cash Drawer(JavaPOS)";
	public static final String physicalDeviceName = "Elo15D1";
}
