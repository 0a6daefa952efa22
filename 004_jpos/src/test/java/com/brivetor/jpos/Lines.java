package com.brivetor.jpos;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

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
	public static <T> List<T> pulse(CashDrawer drawer, final Supplier<T> line) throws Exception {
		final List<T> seen = new ArrayList<T>();
		seen.add(line.get());
		final AtomicBoolean done = new AtomicBoolean();
		Thread sampler = new Thread(() -> {
			while (!done.get()) {
				T value = line.get();
				if (!value.equals(seen.get(seen.size() - 1)))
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
		T last = line.get();
		if (!last.equals(seen.get(seen.size() - 1)))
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
