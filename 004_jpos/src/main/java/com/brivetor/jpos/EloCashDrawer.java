/*
 * Lists the hardware operations the cash drawer service calls on one Elo drawer model: opening and
 * closing access, reading the drawer state, firing the drawer and blocking until it shuts.
 */
package com.brivetor.jpos;

import jpos.JposException;
import jpos.services.EventCallbacks;

public interface EloCashDrawer {
	public abstract String getPhysicalDeviceDescription() throws JposException;

	public abstract String getPhysicalDeviceName() throws JposException;

	public abstract boolean getDrawerOpened() throws JposException;

	public abstract void close() throws JposException;

	public abstract void open(String logicalName, EventCallbacks eventCallbacks)
			throws JposException;

	public abstract void openDrawer() throws JposException;

	public abstract void waitForDrawerClose(int beepTimeout,
			int beepFrequency, int beepDuration, int beepDelay)
			throws JposException;
}
