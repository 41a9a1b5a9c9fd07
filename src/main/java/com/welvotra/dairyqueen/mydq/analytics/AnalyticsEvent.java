/*
 * Holds one analytics event: its name, the id of the user it belongs to, and a property map that
 * callers fill in through getProperties.
 */
package com.welvotra.dairyqueen.mydq.analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {

    private final String eventName;
    private final String userId;
    private final Map<String, Object> properties;

    /**
     * Protected, so events are built inside this package or by subclasses, as AnalyticsUtils does.
     */
    protected AnalyticsEvent(String eventName, String userId) {
        this.eventName = eventName;
        this.userId = userId;
        // The map starts empty, and getProperties returns this same instance, so writes through
        // that getter change the event itself.
        properties = new HashMap<>();
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "AnalyticsEvent{" +
                "eventName='" + eventName + '\'' +
                ", properties=" + properties +
                ", userId='" + userId + '\'' +
                '}';
    }
}
