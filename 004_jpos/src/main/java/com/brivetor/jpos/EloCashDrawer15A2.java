/*
 * Drives the 15A2 drawer through long-valued port access via EloJPosIO. open initializes the
 * helper, reads a GPIO base address through the PCI configuration ports and sets up four GPIO
 * registers. getDrawerOpened and openDrawer then work at fixed offsets from that base. Every
 * hardware method throws JPOS_E_NOSERVICE until open succeeds.
 */
package com.brivetor.jpos;

import java.awt.Toolkit;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

class EloCashDrawer15A2 implements EloCashDrawer {

	public EloCashDrawer15A2() {

	}

	public String getPhysicalDeviceDescription() throws JposException {
		return physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		return physicalDeviceName;
	}

	public boolean getDrawerOpened() throws JposException {
		if (eloJPosIO == null) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"The Service is not available!");

		}
		// Bit 1 at offset 0x38 is set while the drawer is shut, so a clear bit means open: a
		// reading of 0x06 returns false and 0x04 returns true.
		long port = GPIO_Base + 0x38;
		if ((eloJPosIO.inport_long(port) & 2) != 0)
			return false;
		else
			return true;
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

			// read the GPIO base address through PCI configuration space
			eloJPosIO.outport_long(0xcf8, 0x8000F848);
			// The 0xfffe mask drops bit 0 and every bit above bit 15, so a reading of 0x0501 gives
			// a base of 0x0500.
			GPIO_Base = eloJPosIO.inport_long(0xcfc) & 0xfffe;

			// Each register is read, changed and written back: bit 1 is set at +3, bits 1 and 2
			// are set at +0x30, bit 1 is cleared at +7, and at +0x34 bits 1 and 2 are cleared and
			// bit 1 is set. The 0xfd and 0xf9 masks also zero every bit above bit 7 of the value
			// written.
			long port = GPIO_Base + 3;
			long temp = eloJPosIO.inport_long(port);
			temp = temp | 2;
			eloJPosIO.outport_long(port, temp);
			port = GPIO_Base + 0x30;
			temp = eloJPosIO.inport_long(port);
			temp = temp | 6;
			eloJPosIO.outport_long(port, temp);
			port = GPIO_Base + 7;
			temp = eloJPosIO.inport_long(port);
			temp = temp & 0xfd;
			eloJPosIO.outport_long(port, temp);
			port = GPIO_Base + 0x34;
			temp = eloJPosIO.inport_long(port);
			temp = (temp & 0xf9) | 2;
			eloJPosIO.outport_long(port, temp);
		}
	}

	public void openDrawer() throws JposException {
		if (eloJPosIO == null) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"The Service is not available!");
		}

		if (getDrawerOpened())
			return;
		// Clears bit 1 at +0xf and bit 2 at +0x38 for 200 ms, then sets both again.
		long port = GPIO_Base + 0xf;
		long temp = eloJPosIO.inport_long(port);
		temp = temp & 0xfd;
		eloJPosIO.outport_long(port, temp);
		port = GPIO_Base + 0x38;
		temp = eloJPosIO.inport_long(port);
		temp = temp & 0xfb;
		eloJPosIO.outport_long(port, temp);
		try {
			Thread.sleep(200);
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"fail to delay!", e);
		}
		port = GPIO_Base + 0xf;
		temp = eloJPosIO.inport_long(port);
		temp = temp | 2;
		eloJPosIO.outport_long(port, temp);
		port = GPIO_Base + 0x38;
		temp = eloJPosIO.inport_long(port);
		temp = temp | 4;
		eloJPosIO.outport_long(port, temp);
	}

	public void waitForDrawerClose(int beepTimeout, int beepFrequency,
			int beepDuration, int beepDelay) throws JposException {
		if (eloJPosIO == null)
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"The Service is not available!");
		int sleepTime = 100;
		int pollDelay = 0;
		// Same wait as the other models: silent 100 ms polls until beepTimeout is reached, then a
		// beep every beepDelay ms until the drawer shuts.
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

	private EloJPosIO eloJPosIO = null;
	/**
	 * Set only by open, and 0 until then, so the port offsets mean nothing before a successful
	 * open.
	 */
	private long GPIO_Base = 0;
	private static final String physicalDeviceDescription = "Elo 15A2 Cash Drawer(JavaPOS)";
	public static final String physicalDeviceName = "Elo15A2";
}
