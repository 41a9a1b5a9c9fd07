package com.dradelio.libdroid.event;

/**
 * A named event with an optional payload, handed by EventBus to the handlers of its name.
 */
public class Event {

	private final String name;
	private final Object data;

	public Event(String name) {
		this(name, null);
	}

	public Event(String name, Object data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public Object getData() {
		return data;
	}

	public boolean is(String name) {
		return this.name.equals(name);
	}
}
