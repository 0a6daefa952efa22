package com.brivetor.jpos;

import jpos.CashDrawer;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

/**
 * What a point-of-sale application does with a drawer: opens the logical name given on the
 * command line through jpos.CashDrawer, prints its state around openDrawer and closes it.
 */
public class CashDrawerExample {

	public static void main(String[] args) throws JposException {
		CashDrawer drawer = new CashDrawer();
		drawer.addStatusUpdateListener(new StatusUpdateListener() {
			public void statusUpdateOccurred(StatusUpdateEvent event) {
				System.out.println("StatusUpdateEvent: " + event.getStatus());
			}
		});
		drawer.open(args[0]);
		try {
			drawer.claim(1000);
			drawer.setDeviceEnabled(true);
			System.out.println("PhysicalDeviceName: " + drawer.getPhysicalDeviceName());
			System.out.println("DrawerOpened: " + drawer.getDrawerOpened());
			drawer.openDrawer();
			System.out.println("DrawerOpened after openDrawer: " + drawer.getDrawerOpened());
		} finally {
			drawer.close();
		}
	}
}
