/*
 * Holds the string names under which app events are posted and matched, one constant per event,
 * and every value is distinct. Listeners compare against the string value rather than the
 * constant's name. Changing a value's text therefore breaks any code that still expects the old
 * string, while renaming a constant does not. Each name groups one kind of change, such as login
 * state, check-in state, messages, wallets or profile data, so related listeners can subscribe
 * separately.
 */
package com.welvotra.dairyqueen.mydq.event;

public class DqEventNames {
    /**
     * Passed by AdBucketUpdatedEvent to the base event as its name.
     */
    public static final String EVENT_AD_BUCKET_UPDATED = "event_ad_bucket_updated";
    public static final String EVENT_AD_BUCKET_REFRESH_REQUEST = "event_ad_bucket_refresh_request";
    public static final String EVENT_APP_STATE_CHANGED = "event_app_state_changed";
    public static final String EVENT_CARD_ADDED_DELETED = "event_card_added_deleted";
    public static final String EVENT_CHAT_INITIALIZED = "event_chat_initialized";
    public static final String EVENT_CHECKED_IN = "event_checked_in";
    public static final String EVENT_CHECKED_OUT = "event_checked_out";
    public static final String EVENT_FAVORITE_STORE_UPDATED = "event_favorite_store_updated";
    public static final String EVENT_LOGIN = "event_login";
    public static final String EVENT_LOGOUT = "event_logout";
    public static final String EVENT_MANUAL_CHECKIN_DEMANDED = "event_manual_checkin_demanded";
    /**
     * Its value is matched exactly as written, independent of how the constant itself is spelled.
     */
    public static final String EVENT_MANUAL_CHECKIN_DEMANDED_2000M = "event_manual_checin_demanded_2000M";
    public static final String EVENT_MESSAGE_LIST_CHANGED = "event_message_list_changed";
    public static final String EVENT_MESSAGE_READ = "event_message_read";
    public static final String EVENT_MESSAGE_RECEIVED = "event_message_received";
    public static final String EVENT_OFFERS_REFRESHED = "event_offers_refreshed";
    public static final String EVENT_STORES_UPDATED = "event_stores_updated";
    public static final String EVENT_SVA_WALLET_REFRESHED = "event_sva_wallet_refreshed";
    public static final String EVENT_OUTSIDE_OF_CHECKIN_AREA = "event_outside_of_checkin_area";
    public static final String EVENT_PASSWORD_BEEN_RESET = "event_password_been_reset";
    public static final String EVENT_PREFERENCES_UPDATED = "event_preferences_updated";
    public static final String EVENT_PROFILE_IMAGE_UPDATED = "event_profile_image_updated";
    public static final String EVENT_PROFILE_UPDATED = "event_profile_updated";
    public static final String EVENT_READY_TO_CHECK_IN = "event_ready_to_check_in";
    public static final String EVENT_TOKEN_INVALIDATED = "event_token_invalidated";
    public static final String EVENT_TOKEN_RENEWED = "event_token_renewed";
    public static final String EVENT_WALLETS_REFRESHED = "event_wallets_refreshed";
    public static final String EVENT_WALLET_UPDATED = "event_wallet_updated";
}
