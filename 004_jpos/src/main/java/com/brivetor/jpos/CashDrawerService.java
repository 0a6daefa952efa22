/*
 * Implements the JavaPOS cash drawer service over an EloCashDrawer, which open picks from the
 * DeviceID vendor property of the entry; drawer queries and commands are forwarded to it. open
 * builds and opens the drawer, and claim and release go through the base class. Enabling starts a
 * thread that runs this object's run method to poll the drawer, and disabling, release and close
 * stop that thread. The caller and the polling thread share stopThread, eventList and eventNumber,
 * so the queue is cleared before the thread starts and the thread is joined before disabling
 * completes.
 */
package com.brivetor.jpos;

import java.util.Enumeration;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashDrawerService112;
import jpos.services.EventCallbacks;
import jpos.util.JposEntryUtility;

//service for CashDrawerControl

public class CashDrawerService extends DeviceService implements
		CashDrawerService112, Runnable {

	/**
	 * Capabilities are set once here: drawer status is reported, with no power reporting,
	 * statistics or firmware support. setPowerNotify leaves powerNotify at disabled.
	 */
	public CashDrawerService() {
		capStatus = true;
		capPowerReporting = JposConst.JPOS_PR_NONE;
		capStatusMultiDrawerDetect = false;
		capStatisticsReporting = false;
		capUpdateStatistics = false;
		capCompareFirmwareVersion = false;
		capUpdateFirmware = false;

		powerNotify = JposConst.JPOS_PN_DISABLED;
		powerState = JposConst.JPOS_PS_UNKNOWN;

		deviceServiceVersion = 1012000;
		deviceServiceDescription = "Elo JavaPOS Device Service for Cash Drawer. Copyright 2008, Example Devices Corp";
		checkHealthText = "This cash drawer is healthy!";
		eventCallbacks = null;
		stopThread = false;
		eventList = new StatusUpdateEvent[eventMax];
		eventNumber = 0;
	}

	public boolean getCapStatus() throws JposException {
		return capStatus;
	}

	public int getCapPowerReporting() throws JposException {
		return capPowerReporting;
	}

	public boolean getCapStatusMultiDrawerDetect() throws JposException {
		return capStatusMultiDrawerDetect;
	}

	public boolean getCapStatisticsReporting() throws JposException {
		return capStatisticsReporting;
	}

	public boolean getCapUpdateStatistics() throws JposException {
		return capUpdateStatistics;
	}

	public boolean getCapCompareFirmwareVersion() throws JposException {
		return capCompareFirmwareVersion;
	}

	public boolean getCapUpdateFirmware() throws JposException {
		return capUpdateFirmware;
	}

	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		if (cashDrawer == null)
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");

		// Setting the current value again does nothing, so a second enable does not start a second
		// polling thread.
		if (this.deviceEnabled == deviceEnabled)
			return;

		if (!deviceEnabled) {
			// The polling thread ends on its next pass and clears stopThread itself. Disabling
			// waits for that, unless the thread itself calls it, so a prompt enable starts a fresh
			// thread; the flag is cleared here too, in case the thread ended on an exception.
			if (this.deviceEnabled)
				stopThread = true;
			// A polling thread that disabled the device from inside its own event callback would
			// wait on itself forever here.
			if (eventThread != Thread.currentThread()) {
				try {
					eventThread.join();
				} catch (InterruptedException ie) {
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"fail to delay!", ie);
				}
				stopThread = false;
			}

			super.setDeviceEnabled(deviceEnabled);
		} else {
			if (!claimed)
				throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
						"Not claimed!");

			if (deviceEnabled) {
				// Events left from an earlier enable are discarded, so the new thread starts with
				// an empty queue.
				for (int i = 0; i < eventMax; i++)
					eventList[i] = null;
				eventNumber = 0;

				eventThread = new Thread(this);
				eventThread.start();
			}

			super.setDeviceEnabled(deviceEnabled);
		}
	}

	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		if (!claimed) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Not claimed!");
		} else {
			super.setFreezeEvents(freezeEvents);
		}
	}

	public boolean getDrawerOpened() throws JposException {
		if (cashDrawer == null)
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");
		else
			return cashDrawer.getDrawerOpened();
	}

	public int getPowerNotify() throws JposException {
		return powerNotify;
	}

	public void setPowerNotify(int powerNotify) throws JposException {

	}

	public int getPowerState() throws JposException {
		return powerState;
	}

	// Methods
	public void claim(int timeout) throws JposException {
		if (cashDrawer == null) {
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");
		} else {
			super.claim(timeout);
		}
	}

	public void close() throws JposException {
		if (cashDrawer == null) {
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");
		}

		// release disables the device first, which stops and joins the polling thread before the
		// drawer hardware is closed.
		if (claimed)
			release();

		// wait for the event thread to finish
		while (stopThread) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
				throw new JposException(JposConst.JPOS_E_FAILURE,
						"fail to delay!", ie);
			}
		}
		if (cashDrawer != null)
			cashDrawer.close();
		// With no drawer the service counts as closed: a later open can create a new one, and
		// calls that check for a drawer fail with JPOS_E_NOEXIST.
		cashDrawer = null;
		state = JposConst.JPOS_S_CLOSED;
		physicalDeviceDescription = "";
		physicalDeviceName = "";
	}

	public void checkHealth(int level) throws JposException {
		if (cashDrawer == null) {
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");
		}

		return;
	}

	public void directIO(int command, int[] data, Object obj)
			throws JposException {
		if (cashDrawer == null) {
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");
		}

		return;
	}

	public void open(String logicalName, EventCallbacks eventCallbacks)
			throws JposException {
		if (cashDrawer != null) {
			throw new JposException(JposConst.JPOS_E_EXISTS, "Already opened!");
		} else {
			// Scans the entry's vendor properties, and the first one named DeviceID goes to the
			// factory. Without a DeviceID, or if the factory yields no drawer, open fails with
			// JPOS_E_NOEXIST.
			Enumeration e = JposEntryUtility.getVendorPropNames(jposEntry);
			while (e.hasMoreElements()) {
				String vendorPropName = (String) e.nextElement();
				Object vendorPropObj = jposEntry
						.getPropertyValue(vendorPropName);
				if (vendorPropName.equals("DeviceID")) {
					cashDrawer = (new EloCashDrawerFactory())
							.createCashDrawer((String) vendorPropObj);
					break;
				}
			}
		}
		if (cashDrawer == null) {
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");
		} else {
			// A drawer that fails to open is closed and dropped.
			try {
				cashDrawer.open(logicalName, eventCallbacks);
			} catch (JposException e) {
				cashDrawer.close();
				cashDrawer = null;
				throw e;
			}
			// Callbacks, state and device names are recorded only after the drawer opened, so a
			// failed open leaves the service closed.
			this.eventCallbacks = eventCallbacks;
			state = JposConst.JPOS_S_IDLE;
			physicalDeviceDescription = cashDrawer
					.getPhysicalDeviceDescription();
			physicalDeviceName = cashDrawer.getPhysicalDeviceName();
		}
	}

	public void release() throws JposException {
		if (cashDrawer == null) {
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");
		} else {
			// Disabling before the claim is dropped means the polling thread has ended before the
			// base class releases.
			setDeviceEnabled(false);
			super.release();
		}
	}

	/**
	 * Drawer commands need the service to be claimed and enabled.
	 */
	public void openDrawer() throws JposException {
		if (!claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Not claimed!");

		if (!deviceEnabled)
			throw new JposException(JposConst.JPOS_E_DISABLED, "Not enabled!");

		cashDrawer.openDrawer();
	}

	public void waitForDrawerClose(int beepTimeout, int beepFrequency,
			int beepDuration, int beepDelay) throws JposException {
		if (!claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Not claimed!");

		if (!deviceEnabled)
			throw new JposException(JposConst.JPOS_E_DISABLED, "Not enabled!");

		cashDrawer.waitForDrawerClose(beepTimeout, beepFrequency, beepDuration,
				beepDelay);
	}

	public void resetStatistics(String statisticsBuffer) throws JposException {
	}

	public void retrieveStatistics(String[] statisticsBuffer)
			throws JposException {
	}

	public void updateStatistics(String statisticsBuffer) throws JposException {
	}

	public void compareFirmwareVersion(String firmwareFileName,
			int[] result) throws JposException {
	}

	public void updateFirmware(String firmwareFileName) throws JposException {
	}

	// polls the drawer state and delivers status update events
	public void run() {
		// The first read sets the baseline, so a drawer that is already open when polling starts
		// raises no event. If a read throws, isOpened keeps its previous value and no change is
		// reported for that pass.
		boolean wasOpened;
		boolean isOpened = false;
		try {
			isOpened = getDrawerOpened();
		} catch (JposException e) {
		}

		while (!stopThread) {
			wasOpened = isOpened;
			try {
				isOpened = getDrawerOpened();
			} catch (JposException e) {
			}

			// Example: a drawer that was shut on the last pass and is open now gives wasOpened
			// false and isOpened true, so CASH_SUE_DRAWEROPEN is queued. Once 32 events are
			// waiting, later changes are dropped.
			if (isOpened != wasOpened) {
				if (isOpened)
					sue = new StatusUpdateEvent(this, CashDrawerConst.CASH_SUE_DRAWEROPEN);
				else
					sue = new StatusUpdateEvent(this, CashDrawerConst.CASH_SUE_DRAWERCLOSED);

				if (eventNumber < eventMax) {
					eventList[eventNumber] = sue;
					eventNumber++;
				}
			}
			// Frozen events stay queued. On the first pass after unfreezing, all queued events
			// fire in order and the queue is emptied.
			if (!freezeEvents && eventNumber > 0) {
				for (int i = 0; i < eventNumber; i++) {
					eventCallbacks.fireStatusUpdateEvent(eventList[i]);
					eventList[i] = null;
				}
				eventNumber = 0;
			}
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException ie) {
			}
		}
		stopThread = false;
	}

	protected boolean capStatus = false;
	protected int capPowerReporting = 0;
	protected boolean capStatusMultiDrawerDetect = false;
	protected boolean capStatisticsReporting = false;
	protected boolean capUpdateStatistics = false;
	protected boolean capCompareFirmwareVersion = false;
	protected boolean capUpdateFirmware = false;

	protected int powerNotify = 0;
	protected int powerState = 0;
	/**
	 * Volatile because callers write it and the polling thread reads it; it is set to ask the
	 * thread to end, and the thread clears it on exit.
	 */
	protected volatile boolean stopThread = false;
	protected StatusUpdateEvent eventList[];
	/**
	 * Count of filled slots at the front of eventList, from 0 to eventMax.
	 */
	protected int eventNumber = 0;
	final static int eventMax = 32;

	protected Thread eventThread = null;

	private EloCashDrawer cashDrawer = null;
}
