package com.brivetor.jpos;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import jpos.CashDrawer;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

/** Test helpers shared by the parts' tests (004's test jar). */
public class Lines {

	public static void clearPorts(EloJPosIO io) {
		for (int port = 0; port < 0x10000; port += 4)
			io.outport_long(port, 0);
	}

	/** Calls openDrawer while sampling a line; returns each distinct value seen in order. */
	public static List<Long> pulse(CashDrawer drawer, final LongSupplier line) throws Exception {
		final List<Long> seen = new ArrayList<Long>();
		seen.add(line.getAsLong());
		final AtomicBoolean done = new AtomicBoolean();
		Thread sampler = new Thread(() -> {
			while (!done.get()) {
				long value = line.getAsLong();
				if (value != seen.get(seen.size() - 1))
					seen.add(value);
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
			}
		});
		sampler.start();
		drawer.openDrawer();
		done.set(true);
		sampler.join();
		long last = line.getAsLong();
		if (last != seen.get(seen.size() - 1))
			seen.add(last);
		return seen;
	}

	public static void addEntry(String from, String name, String property, Object value) {
		JposEntry entry = ((SimpleEntry) JposServiceLoader.getManager().getEntryRegistry().getJposEntry(from)).copy();
		entry.modifyPropertyValue(JposEntry.LOGICAL_NAME_PROP_NAME, name);
		entry.modifyPropertyValue(property, value);
		JposServiceLoader.getManager().getEntryRegistry().addJposEntry(name, entry);
	}
}
