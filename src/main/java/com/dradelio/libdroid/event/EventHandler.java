/*
 * Receives each event fired under a name it is registered for.
 */
package com.dradelio.libdroid.event;

public interface EventHandler {

	void handle(Event event);
}
