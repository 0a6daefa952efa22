package com.brivetor.jpos;

import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

/** Test helpers shared by the parts' tests (004's test jar). */
public class Lines {

	public static void clearPorts(EloJPosIO io) {
		for (int port = 0; port < 0x10000; port += 4)
			io.outport_long(port, 0);
	}

	public static void openEnabled(CashDrawer drawer, String name) throws JposException {
		drawer.open(name);
		drawer.claim(0);
		drawer.setDeviceEnabled(true);
	}

	/** Closes each drawer that is open; for @After. */
	public static void close(CashDrawer... drawers) {
		for (CashDrawer drawer : drawers) {
			try {
				drawer.close();
			} catch (JposException e) {
			}
		}
	}

	/** A file of the GPIO stand-in's /sys/class/gpio, e.g. gpio("gpio170/value"). */
	public static String gpio(String file) {
		try {
			return new String(Files.readAllBytes(Paths.get("/sys/class/gpio", file))).trim();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setGpio(String file, String value) throws IOException {
		Files.write(Paths.get("/sys/class/gpio", file), value.getBytes());
	}

	/**
	 * Calls openDrawer while sampling a line; returns each distinct value seen in order. A sample
	 * counts only once two samples in a row agree, so a value read while it is being rewritten is
	 * not taken as a step.
	 */
	public static <T> List<T> pulse(CashDrawer drawer, final Supplier<T> line) throws Exception {
		final List<T> seen = new ArrayList<T>();
		seen.add(line.get());
		final AtomicBoolean done = new AtomicBoolean();
		Thread sampler = new Thread(() -> {
			T previous = null;
			while (!done.get()) {
				T value = line.get();
				if (value.equals(previous) && !value.equals(seen.get(seen.size() - 1)))
					seen.add(value);
				previous = value;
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

	/**
	 * A service's polling thread across a disable: events held while frozen are dropped, and an
	 * enable right after a disable takes the drawer's state then as its baseline; later changes
	 * still arrive. sense sets the drawer open or closed; poll is the service's interval in ms.
	 */
	public static void eventsAcrossADisable(CashDrawer drawer, String name, Consumer<Boolean> sense, long poll) throws Exception {
		final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
		drawer.addStatusUpdateListener(e -> events.add(e.getStatus()));
		openEnabled(drawer, name);
		Thread.sleep(2 * poll);
		drawer.setFreezeEvents(true);
		sense.accept(true);
		Thread.sleep(2 * poll);
		drawer.setDeviceEnabled(false);
		Thread.sleep(2 * poll);
		drawer.setDeviceEnabled(true);
		drawer.setFreezeEvents(false);
		Thread.sleep(2 * poll);
		sense.accept(false);
		assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWERCLOSED), events.poll(4 * poll, TimeUnit.MILLISECONDS));
		drawer.setDeviceEnabled(false);
		sense.accept(true);
		drawer.setDeviceEnabled(true);
		assertNull(events.poll(3 * poll, TimeUnit.MILLISECONDS));
		sense.accept(false);
		assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWERCLOSED), events.poll(4 * poll, TimeUnit.MILLISECONDS));
	}

	public static void addEntry(String from, String name, String property, Object value) {
		JposEntry entry = ((SimpleEntry) JposServiceLoader.getManager().getEntryRegistry().getJposEntry(from)).copy();
		entry.modifyPropertyValue(JposEntry.LOGICAL_NAME_PROP_NAME, name);
		entry.modifyPropertyValue(property, value);
		JposServiceLoader.getManager().getEntryRegistry().addJposEntry(name, entry);
	}
}
