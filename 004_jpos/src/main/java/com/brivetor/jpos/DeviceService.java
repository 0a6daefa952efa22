/*
 * Holds the common JavaPOS properties in protected fields that subclasses fill in and the getters
 * return as stored. claim and release only flip claimed, and setDeviceEnabled and setFreezeEvents
 * only store their flag; this class makes no check of state or call order.
 */
package com.brivetor.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.EventCallbacks;

/**
 * Base of every CashDrawerService: holds the common JavaPOS properties and the JposEntry that
 * EloJposServiceInstanceFactory hands over.
 */
public abstract class DeviceService implements JposServiceInstance {

	/**
	 * Kept for subclasses; nothing in this class reads it.
	 */
	public void setJposEntry(JposEntry jposEntry) {
		this.jposEntry = jposEntry;
	}

	public int getState() throws JposException {
		return state;
	}

	public boolean getClaimed() throws JposException {
		return claimed;
	}

	public boolean getDeviceEnabled() throws JposException {
		return deviceEnabled;
	}

	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		this.deviceEnabled = deviceEnabled;
	}

	public boolean getFreezeEvents() throws JposException {
		return freezeEvents;
	}

	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		this.freezeEvents = freezeEvents;
	}

	public String getCheckHealthText() throws JposException {
		return checkHealthText;
	}

	public String getDeviceServiceDescription() throws JposException {
		return deviceServiceDescription;
	}

	public int getDeviceServiceVersion() throws JposException {
		return deviceServiceVersion;
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		return physicalDeviceName;
	}

	/**
	 * The timeout is ignored, and claiming always succeeds, even when called twice.
	 */
	public void claim(int timeout) throws JposException {
		claimed = true;
	}

	public void release() throws JposException {
		claimed = false;
	}

	public void deleteInstance() throws JposException {
	}

	protected int deviceServiceVersion = 0;
	protected String deviceServiceDescription = "";
	protected String checkHealthText = "";
	protected String physicalDeviceDescription = "";
	protected String physicalDeviceName = "";
	/**
	 * Starts closed, and nothing in this class changes it.
	 */
	protected int state = JposConst.JPOS_S_CLOSED;
	protected boolean claimed = false;
	protected boolean deviceEnabled = false;
	protected boolean freezeEvents = false;
	protected EventCallbacks eventCallbacks = null;
	protected StatusUpdateEvent sue = null;
	protected JposEntry jposEntry = null;
}
