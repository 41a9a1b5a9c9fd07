package com.dradelio.libdroid.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application-wide bus keyed by event name. Handlers always run on the main thread: an event fired
 * there is dispatched at once, one fired elsewhere is posted to the main looper.
 */
public final class EventBus {

	private static final Map<String, List<EventHandler>> handlers = new HashMap<String, List<EventHandler>>();

	private EventBus() {
	}

	/**
	 * Registering the same handler twice under one name counts once.
	 */
	public static void registerEventHandler(String name, EventHandler handler) {
		synchronized (handlers) {
			List<EventHandler> list = handlers.get(name);
			if (list == null) {
				list = new ArrayList<EventHandler>();
				handlers.put(name, list);
			}
			if (!list.contains(handler)) {
				list.add(handler);
			}
		}
	}

	/**
	 * Removes the handler from every name.
	 */
	public static void unregisterEventHandler(EventHandler handler) {
		synchronized (handlers) {
			for (List<EventHandler> list : handlers.values()) {
				list.remove(handler);
			}
		}
	}

	public static void fire(String name) {
		fire(new Event(name));
	}

	public static void fire(final Event event) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dispatch(event);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					dispatch(event);
				}
			});
		}
	}

	/**
	 * Runs over a copy, so a handler may unregister itself (or register others) inside handle().
	 */
	private static void dispatch(Event event) {
		List<EventHandler> snapshot;
		synchronized (handlers) {
			List<EventHandler> list = handlers.get(event.getName());
			if (list == null) {
				return;
			}
			snapshot = new ArrayList<EventHandler>(list);
		}
		for (EventHandler handler : snapshot) {
			handler.handle(event);
		}
	}
}
