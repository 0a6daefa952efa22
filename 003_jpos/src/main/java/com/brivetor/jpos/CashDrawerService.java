/*
 * Serves a JavaPOS cash drawer by wrapping a drawer object that open() builds through the factory
 * from the entry's DeviceID property. Claiming needs an opened drawer, and enabling needs a claim.
 * Enabling starts a thread running run(), which polls the drawer every 500 ms, queues a status
 * event when the open state changes, and fires the queue when events are not frozen. Disabling
 * sets stopThread and joins that thread, and release() disables first. close() releases if
 * claimed, waits for stopThread to clear and drops the drawer.
 */
package com.brivetor.jpos;

import java.util.Enumeration;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashDrawerService114;
import jpos.services.EventCallbacks;
import jpos.util.JposEntryUtility;

public class CashDrawerService extends DeviceService implements
		CashDrawerService114, Runnable {
	protected boolean capStatus;
	protected int capPowerReporting;
	protected boolean capStatusMultiDrawerDetect;
	protected boolean capStatisticsReporting;
	protected boolean capUpdateStatistics;
	protected boolean capCompareFirmwareVersion;
	protected boolean capUpdateFirmware;
	protected int powerNotify;
	protected int powerState;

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
		// JavaPOS encodes versions as major*1000000 + minor*1000 + build, so 1014000 reads as
		// 1.14.0, matching the CashDrawerService114 interface.
		deviceServiceVersion = 1014000;
		deviceServiceDescription = "Acme JavaPOS Device Service v1.1.4 for Cash Drawer. Copyright 2021, Acme Devices";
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
	
	@Override
	public void setDeviceEnabled(boolean enabled) throws JposException {
		if (cashDrawer == null)
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");
		// Returning on an unchanged value keeps a second enable from starting another polling
		// thread and a second disable from joining a thread that is already gone.
		if (deviceEnabled == enabled)
			return;
		// Disabling asks the polling thread to stop, and only if it was running. run() clears
		// stopThread when it exits; disabling waits for that, unless run() itself calls it, so a
		// prompt enable starts a fresh thread. The flag is cleared here too, in case the thread
		// ended on an exception.
		if (enabled == false) {
			if (deviceEnabled == true)
				stopThread = true;
			// join() on the current thread would never return, so a disable made from the polling
			// thread skips the wait; stopThread stays set and the loop ends after its current
			// pass.
			if (eventThread != Thread.currentThread()) {
				try {
					eventThread.join();
				} catch (InterruptedException e) {
					// An interrupted wait leaves deviceEnabled and eventThread as they were, with
					// stopThread still set.
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"fail to delay!", e);
				}
				stopThread = false;
			}
			eventThread = null;
			super.setDeviceEnabled(enabled);
			return;
		}
		// The claim check comes after the disable branch, so disabling does not need a claim.
		if (claimed == false)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Not claimed!");
		if (enabled) {
			// Events queued in an earlier session are dropped, and the new thread counts from
			// zero.
			for (int i = 0; i < eventMax; i++)
				eventList[i] = null;
			eventNumber = 0;
			eventThread = new Thread(this);
			eventThread.start();
		}
		super.setDeviceEnabled(enabled);
	}
	
	@Override
	public void setFreezeEvents(boolean freeze) throws JposException {
		if (claimed == false)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Not claimed!");
		super.setFreezeEvents(freeze);
	}

	public boolean getDrawerOpened() throws JposException {
		if (cashDrawer == null)
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");
		return cashDrawer.getDrawerOpened();
	}

	public int getPowerNotify() throws JposException {
		return powerNotify;
	}

	public void setPowerNotify(int value) throws JposException {
	}

	public int getPowerState() throws JposException {
		return powerState;
	}

	@Override
	public void claim(int timeout) throws JposException {
		if (cashDrawer == null)
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");
		super.claim(timeout);
	}

	@Override
	public void close() throws JposException {
		if (cashDrawer == null)
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");
		if (claimed == true)
			release();
		// Waits in 100 ms steps until run() clears stopThread, which covers a disable made from
		// the polling thread, where no join took place.
		while (stopThread == true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new JposException(JposConst.JPOS_E_FAILURE,
						"fail to delay!", e);
			}
		}
		if (cashDrawer != null) {
			cashDrawer.close();
		}
		System.out.println("CashDrawerService, close, cashDrawer.close()");
		// Clearing cashDrawer lets a later open() pass its Already opened check.
		cashDrawer = null;
		state = JposConst.JPOS_S_CLOSED;
		physicalDeviceDescription = "";
		physicalDeviceName = "";
	}

	@Override
	public void checkHealth(int level) throws JposException {
		if (cashDrawer == null)
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");
	}

	@Override
	public void directIO(int command, int[] data, Object object)
			throws JposException {
		if (cashDrawer == null)
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");
	}

	@Override
	public void open(String deviceName, EventCallbacks eventCallbacks)
			throws JposException {
		if (cashDrawer != null)
			throw new JposException(JposConst.JPOS_E_EXISTS, "Already opened!");
		// Only the vendor property named DeviceID is used; its string value selects the drawer
		// class, and other properties are skipped.
		Enumeration<String> vendors = JposEntryUtility
				.getVendorPropNames(jposEntry);
		while (vendors.hasMoreElements()) {
			String name = vendors.nextElement();
			Object value = jposEntry.getPropertyValue(name);
			if (name.equals("DeviceID") == false)
				continue;
			// An ID missing from the factory table yields null, ends the loop and leads to
			// JPOS_E_NOEXIST below; a failed instantiation throws JPOS_E_NOSERVICE out of open().
			cashDrawer = new EloCashDrawerFactory()
					.createCashDrawer((String) value);
			if (cashDrawer == null)
				break;
			// A drawer that fails to open is closed and dropped.
			try {
				cashDrawer.open((String) value, eventCallbacks);
			} catch (JposException e) {
				cashDrawer.close();
				cashDrawer = null;
				throw e;
			}
			this.eventCallbacks = eventCallbacks;
			state = JposConst.JPOS_S_IDLE;
			physicalDeviceDescription = cashDrawer
					.getPhysicalDeviceDescription();
			physicalDeviceName = cashDrawer.getPhysicalDeviceName();
			break;
		}
		// Also reached when the entry has no DeviceID property at all.
		if (cashDrawer == null)
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"This cash drawer does not exist!");
	}

	@Override
	public void release() throws JposException {
		if (cashDrawer == null)
			throw new JposException(JposConst.JPOS_E_NOEXIST,
					"open: This cash drawer does not exist!");
		// Disabling first stops and joins the polling thread before the claim is given up; it
		// returns at once if the device is already disabled.
		setDeviceEnabled(false);
		super.release();
	}

	public void openDrawer() throws JposException {
		if (claimed == false)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Not claimed!");
		if (deviceEnabled == false)
			throw new JposException(JposConst.JPOS_E_DISABLED, "Not enabled!");
		cashDrawer.openDrawer();
	}

	public void waitForDrawerClose(int beepTimeout, int beepFrequency,
			int beepDuration, int beepDelay) throws JposException {
		if (claimed == false)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Not claimed!");
		if (deviceEnabled == false)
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

	public void compareFirmwareVersion(String firmwareFileName, int[] result)
			throws JposException {
	}

	public void updateFirmware(String firmwareFileName) throws JposException {
	}

	// Polls the drawer state and delivers queued status events until stopThread is set.
	public void run() {
		// Reading the state once before the loop sets a baseline, so a drawer that is already open
		// at enable time raises no event.
		boolean opened = false;
		try {
			opened = getDrawerOpened();
		} catch (JposException e) {
		}
		while (stopThread == false) {
			boolean openedTemp = opened;
			// A failed read leaves opened unchanged, so it counts as no change rather than as a
			// close.
			try {
				opened = getDrawerOpened();
			} catch (JposException e) {
			}
			// For example, a drawer read as closed on one pass and open on the next queues one
			// CASH_SUE_DRAWEROPEN event; an open and close inside one 500 ms sleep go unseen.
			if (opened != openedTemp) {
				if (opened)
					sue = new StatusUpdateEvent(this,
							CashDrawerConst.CASH_SUE_DRAWEROPEN);
				else
					sue = new StatusUpdateEvent(this,
							CashDrawerConst.CASH_SUE_DRAWERCLOSED);
				// With all 32 slots full, for instance while events are frozen, further changes
				// are dropped, not overwritten.
				if (eventNumber < eventMax) {
					eventList[eventNumber] = sue;
					eventNumber++;
				}
			}
			if (freezeEvents == false && eventNumber > 0) {
				// Events fire in the order they were detected, and each slot is cleared after its
				// callback returns.
				for (int i = 0; i < eventNumber; i++) {
					eventCallbacks.fireStatusUpdateEvent(eventList[i]);
					eventList[i] = null;
				}
				eventNumber = 0;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		stopThread = false;
	}

	/**
	 * volatile so the loop in run() sees a stop request made on another thread.
	 */
	protected volatile boolean stopThread;
	protected StatusUpdateEvent eventList[];
	protected int eventNumber;
	static final int eventMax = 32;
	protected Thread eventThread;
	/**
	 * Null until open() succeeds and again after close(); the methods that check it throw
	 * JPOS_E_NOEXIST while it is null.
	 */
	private EloCashDrawer cashDrawer = null;
}
