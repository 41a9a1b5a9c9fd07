/*
 * Builds and sends one analytics event through a chained API. createEvent resolves the user id and
 * wraps a new AnalyticsEvent, the addProperty overloads fill its property map and return the same
 * builder, and send validates the event before passing it to AnalyticsServiceFacade with device
 * and app details. Validation rejects a null user id, a non-optional property of the event type
 * that is missing, or an attached property that does not belong to that type. An invalid event is
 * logged and not recorded.
 */
package com.welvotra.dairyqueen.mydq.analytics;

import android.os.Build;
import android.util.Log;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes.EventProperty;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes.EventPropertyValue;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes.EventType;
import com.welvotra.dairyqueen.mydq.serverfacade.AnalyticsServiceFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.core.CoreSettings;
import com.dradelio.libdroid.debug.D;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AnalyticsUtils {
    private final static String LOG_TAG = AnalyticsUtils.class.getSimpleName();
    private final EventType eventType;
    private final AnalyticsEvent event;

    private AnalyticsUtils(EventType inEventType, AnalyticsEvent inEvent) {
        this.eventType = inEventType;
        this.event = inEvent;
    }

    public AnalyticsUtils addProperty(EventProperty inProperty, Object inValue) {
        event.getProperties().put(inProperty.getCode(), inValue);
        return this;
    }

    /**
     * When inCondition is false nothing is stored, so optional values can be added inside one
     * chain without an if around the call.
     */
    public AnalyticsUtils addProperty(EventProperty inProperty, Object inValue, boolean inCondition) {
        if (inCondition)
            event.getProperties().put(inProperty.getCode(), inValue);

        return this;
    }

    public AnalyticsUtils addProperty(EventPropertyValue inPropertyValue) {
        // The key is the code of the property that owns the value, and the stored value is the
        // value's own code.
        event.getProperties().put(inPropertyValue.getEventProperty().getCode(), inPropertyValue.getCode());
        return this;
    }

    public static AnalyticsUtils createEvent(EventType inEventType) {
        // A guest gets the guest id string. A logged-in session with no user object leaves the id
        // null, which isValid rejects, so that event is never recorded.
        String userId = null;

        if (!UserSettings.isLoggedIn())
            userId = AppContextHolder.getAppContext().getString(R.string.analytics_guestUserId);
        else if (UserSettings.getUser() != null)
            userId = UserSettings.getUser().getId();

        return new AnalyticsUtils(inEventType, new AnalyticsEvent(inEventType.getCode(), userId));
    }

    /**
     * The caller's id is used as given; a null id fails validation in the same way.
     */
    public static AnalyticsUtils createEvent(EventType inEventType, String inUserId) {
        return new AnalyticsUtils(inEventType, new AnalyticsEvent(inEventType.getCode(), inUserId));
    }

    public void send() {
        send(null);
    }

    public void send(final Runnable inEndAction) {
        Map<String, Object> deviceDetails = new HashMap<>();
        deviceDetails.put("model", Build.MODEL);
        deviceDetails.put("manufacturer", Build.MANUFACTURER);

        // An invalid event still runs inEndAction directly, so a caller's follow-up work goes
        // ahead whether or not the event was recorded.
        if (isValid())
            AnalyticsServiceFacade.recordEvent(event,
                    eventType.getTheme().getCode(),
                    "Android",
                    Build.VERSION.RELEASE,
                    deviceDetails,
                    "com.welvotra.dairyqueen.mydq",
                    CoreSettings.getVersion(),
                    inEndAction);
        else if (inEndAction != null)
            inEndAction.run();
    }

    private boolean isValid() {
        List<EventProperty> eventTypeProperties = EventProperty.filterByEventType(eventType);

        if (event.getUserId() == null) {
            Log.e(LOG_TAG, "Invalid user");
            return false;
        }

        // search for missing mandatory fields
        for (EventProperty eventTypeproperty : eventTypeProperties) {
            // A property counts as missing when its key is absent or maps to null, so put(code,
            // null) for a mandatory property fails validation.
            if (!eventTypeproperty.isOptional() &&
                    (!event.getProperties().containsKey(eventTypeproperty.getCode()) ||
                            event.getProperties().get(eventTypeproperty.getCode()) == null)) {
                String errorMessage = "Invalid event for type: " + eventType.toString() +
                        ". Missing non optional property: " + eventTypeproperty.getCode();

                // Validation stops at the first problem, so only one missing property is reported
                // per send.
                D.ASSERT(new IllegalStateException(errorMessage));
                Log.e(LOG_TAG, errorMessage);
                return false;
            }
        }

        // search for invalid attached fields
        if (event.getProperties() != null) {
            for (String propertyCode : event.getProperties().keySet()) {
                EventProperty property = EventProperty.findByCodeAndEventType(propertyCode, eventType);

                // Each attached key must resolve to a property of this same event type; a key from
                // another type, or an unknown key, rejects the whole event.
                if (property == null || property.getEventType() != eventType) {
                    String errorMessage = "Invalid event property: " + propertyCode +
                            ". Not a child of event type: " + eventType.getCode();

                    D.ASSERT(new IllegalStateException(errorMessage));
                    Log.e(LOG_TAG, errorMessage);
                    return false;
                }
            }
        }

        return true;
    }
}
