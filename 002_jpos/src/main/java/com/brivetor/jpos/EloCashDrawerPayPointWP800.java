/*
 * Reports its own device name and description but passes every drawer operation to an
 * EloCashDrawerPosPack2 it owns. open accepts one name only and then opens that inner drawer under
 * the pack's first name, so state, pulse and wait all act on the pack's first drawer lines.
 */
package com.brivetor.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

/*
* EloCashDrawerPayPointWP800.java
*
* The PayPoint WP800 drawer. Nothing names its own wiring, so it drives the first EloPOS pack 2
* drawer (EloPOSPack2CD1) by handing each call on to EloCashDrawerPosPack2.
*
*/
class EloCashDrawerPayPointWP800 implements EloCashDrawer {

	/**
	 * The one logical name open accepts, compared exactly and case sensitively.
	 */
	private static final String drawerName = "EloPayPointWP800CD1";

	private final EloCashDrawerPosPack2 drawer = new EloCashDrawerPosPack2();

	public EloCashDrawerPayPointWP800() {
		Log.i("EloCashDrawerPayPointWP800: ctor");
	}

	@Override
	public String getPhysicalDeviceDescription() throws JposException {
		return "EloPayPoint WP800 Cash Drawer (JavaPOS)";
	}

	@Override
	public String getPhysicalDeviceName() throws JposException {
		return "EloPayPoint WP800";
	}

	@Override
	public boolean getDrawerOpened() throws JposException {
		return drawer.getDrawerOpened();
	}

	@Override
	public void close() throws JposException {
		drawer.close();
	}

	@Override
	public void open(String logicalName, EventCallbacks cb) throws JposException {
		Log.i("EloCashDrawerPayPointWP800: open: logicalName = [%s]", logicalName);
		if (!logicalName.equals(drawerName)) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The DeviceName is wrong");
		}
		// Part002Test expects this to read and pulse the same lines, 295 and 426, as
		// EloPOSPack2CD1.
		drawer.open(EloCashDrawerPosPack2.drawerName[0], cb);
	}

	@Override
	public void openDrawer() throws JposException {
		drawer.openDrawer();
	}

	@Override
	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay)
			throws JposException {
		drawer.waitForDrawerClose(beepTimeout, beepFrequency, beepDuration, beepDelay);
	}
}
