/*
 * Drives the 15A1 drawer through byte-wide port access via EloJPosIO. open initializes the port
 * helper, getDrawerOpened reads one status bit, and openDrawer briefly drives a control bit low.
 * Every hardware method throws JPOS_E_NOSERVICE until open succeeds, and close drops the helper so
 * the cycle can repeat.
 */
package com.brivetor.jpos;

import java.awt.Toolkit;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

class EloCashDrawer15A1 implements EloCashDrawer {

	public EloCashDrawer15A1() {
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		return physicalDeviceName;
	}

	public boolean getDrawerOpened() throws JposException {
		if (eloJPosIO == null)
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"The Service is not available!");

		// The status port is written with all bits set and read back 10 ms later, and bit 5 of
		// that reading is the drawer state. Example: a reading of 0x24 masks to 0x20 and shifts to
		// 1, which means open.
		eloJPosIO.outport_byte(GPE0_STS3, (byte) 255);
		try {
			Thread.sleep(10);
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"fail to delay!", e);
		}
		byte mask = 32;
		byte temp = eloJPosIO.inport_byte(GPE0_STS3);
		temp = (byte) (temp & mask);
		temp = (byte) (temp >> 5);

		if (temp != 0)
			return true;
		else
			return false;
	}

	public void close() throws JposException {
		if (eloJPosIO != null) {
			eloJPosIO.uninit();
		}
		eloJPosIO = null;

	}

	public void open(String logicalName, EventCallbacks eventCallbacks)
			throws JposException {
		if (eloJPosIO == null) {
			eloJPosIO = new EloJPosIO();
			if (!eloJPosIO.init()) {
				// dropped, so that the next open tries init again
				eloJPosIO = null;
				throw new JposException(JposConst.JPOS_E_NOSERVICE,
						"The Service is not available!");
			}
		}
	}

	public void openDrawer() throws JposException {
		if (eloJPosIO == null) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"The Service is not available!");
		}

		// A drawer that is already open is not pulsed again.
		if (getDrawerOpened())
			return;

		// pulse GPIO_2 low to fire the drawer solenoid
		byte temp = eloJPosIO.inport_byte(GP_LVL3);
		// Example: a level reading of 0x0F is written as 0x07 for 50 ms and then set back to 0x0F.
		// The restore reuses the first reading and does not read the port again.
		temp = (byte) (temp & (~GPIO_2));
		eloJPosIO.outport_byte(GP_LVL3, temp);
		try {
			Thread.sleep(50);
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"fail to delay!", e);
		}
		temp = (byte) (temp | GPIO_2);
		eloJPosIO.outport_byte(GP_LVL3, temp);
	}

	public void waitForDrawerClose(int beepTimeout, int beepFrequency,
			int beepDuration, int beepDelay) throws JposException {

		if (eloJPosIO == null) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"The Service is not available!");
		}

		// Polls every 100 ms until the drawer shuts, and once the polled time reaches beepTimeout
		// it beeps every beepDelay ms instead. Example: with a beepTimeout of 250 there are three
		// silent polls, taking the time to 100, 200 and 300, before beeping starts. The call has
		// no overall time limit.
		int sleepTime = 100;
		int pollDelay = 0;
		while (getDrawerOpened()) {
			if (pollDelay >= beepTimeout) {
				Toolkit.getDefaultToolkit().beep();
				try {
					Thread.sleep(beepDelay);
				} catch (Exception e) {
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"fail to delay!", e);
				}
			} else {
				try {
					Thread.sleep(sleepTime);
				} catch (Exception e) {
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"fail to delay!", e);
				}
				pollDelay = pollDelay + sleepTime;
			}
		}
	}

	private EloJPosIO eloJPosIO = null;
	private static final byte GPIO_2 = 8;
	private static final short GP_LVL3 = 0x48f;
	private static final short GPE0_STS3 = 0x82b;
	private static final String physicalDeviceDescription = "Elo 15A1 Cash Drawer(JavaPOS)";
	public static final String physicalDeviceName = "Elo15A1";
}
