/*
 * Defines a fixed, four-level catalogue of analytics names as nested enums. Themes group event
 * types, each event type owns named properties, and some properties own a set of allowed values.
 * Each constant points only to its parent, so going down a level means scanning values() with the
 * filter methods, which return new lists in declaration order. Code strings repeat across
 * branches, so a lookup by string must also name the parent, as findByCodeAndEventType does. All
 * data is fixed when the enums are initialized, and no method changes any state.
 */
package com.welvotra.dairyqueen.mydq.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder class with no fields or methods of its own; the four enums are reached through it, as in
 * AnalyticsTypes.EventType.CHECKED_IN.
 */
public class AnalyticsTypes {

    /** Enumeration of analytics event themes */
    public enum EventTheme {
        /**
         * The code string is a readable label with spaces and an ampersand, not an identifier;
         * getCode returns this label, while name() still gives the constant name, such as
         * USER_REGISTRATION.
         */
        USER_REGISTRATION("User registration & settings"), // 1
        TRANSACTIONS("Transactions"), // 2
        WALLET("Wallet"), // 3
        COUPONS("Coupons"), // 4
        REWARDS("Rewards"), // 5
        MAP_ACTIVITY("Map activity"), // 6
        MENU("Menu"), // 7
        HELP_CENTER("Help center"), // 8
        SIGN_ON("Sign On"), // 9
        MESSAGING("Messaging"),
        /**
         * The lone semicolon ends the constant list, and Java accepts the trailing comma before
         * it, so a new theme can be added on its own line above it.
         */
        ;

        /**
         * Set once by the constructor and never reassigned, so a theme's label cannot change after
         * class initialization.
         */
        private final String code;

        /**
         * Enum constructors are implicitly private, so the listed constants are the only themes
         * that can exist.
         */
        EventTheme(final String code) {
            this.code = code;
        }

        /**
         * Returns the label from the constant's declaration; for example, MAP_ACTIVITY gives "Map
         * activity".
         */
        public String getCode() {
            return this.code;
        }

    }

    /**
     * Enumeration of analytics event types.
     */
    public enum EventType {
        /**
         * The first argument, not the grouping on screen, fixes an event type's theme; the second
         * is a readable label, and no two event types here share a label.
         */
        OPENED_PERSONAL_SETTINGS(EventTheme.USER_REGISTRATION, "Opened Personal Settings"),
        UPDATED_PERSONAL_INFORMATION(EventTheme.USER_REGISTRATION, "Updated personal information"),
        UPDATED_FAVORITE_STORE(EventTheme.USER_REGISTRATION, "Updated favorite store"),
        UPDATED_EMAIL_SUBSCRIPTION(EventTheme.USER_REGISTRATION, "Updated email subscription"),
        UPDATED_BIRTHDAY(EventTheme.USER_REGISTRATION, "Updated birthday"),
        UPDATED_PHOTOACTIVATED(EventTheme.USER_REGISTRATION, "Updated photoActivated"),
        CLOSED_PERSONAL_SETTINGS(EventTheme.USER_REGISTRATION, "Closed Personal Settings"),

        CHECKED_IN(EventTheme.TRANSACTIONS, "Checked in"),
        PRESENTED_COUPON(EventTheme.TRANSACTIONS, "Presented Coupon"),
        PAYMENT_REQUESTED(EventTheme.TRANSACTIONS, "Payment Requested"),
        QUICK_TOP_UP(EventTheme.TRANSACTIONS, "Quick Top-Up"),
        DRAIN_FUNDS(EventTheme.TRANSACTIONS, "Drain Funds + Cash"),
        PAYMENT_ACCEPTED(EventTheme.TRANSACTIONS, "Payment Accepted"),
        EARNED_REWARD_POINT(EventTheme.TRANSACTIONS, "Earned Reward Point"),
        PAYMENT_COMPLETE(EventTheme.TRANSACTIONS, "Payment Complete"),
        CHECKED_OUT(EventTheme.TRANSACTIONS, "Checked out"),

        OPENED_WALLET(EventTheme.WALLET, "Opened Wallet"),
        ADDED_CARD(EventTheme.WALLET, "Added card"),
        TOP_UP(EventTheme.WALLET, "Top-Up"),
        EXPANDED_TRANSACTION_HISTORY(EventTheme.WALLET, "Expand transaction history"),
        EXPANDED_TRANSACTION_DETAIL(EventTheme.WALLET, "Expanded transaction detail"),
        CLOSED_WALLET(EventTheme.WALLET, "Closed Wallet"),

        OPENED_COUPON_PAGE(EventTheme.COUPONS, "Opened Coupons Page"),
        EXPANDED_COUPON(EventTheme.COUPONS, "Expanded Coupon"),
        CLOSED_COUPON_PAGE(EventTheme.COUPONS, "Closed Coupons Page"),

        OPENED_REWARDS_PAGE(EventTheme.REWARDS, "Opened Rewards Page"),
        EXPANDED_REWARD(EventTheme.REWARDS, "Expanded Reward"),
        /**
         * Although it is listed among the reward events, this constant's theme is TRANSACTIONS. So
         * filterByTheme(REWARDS) returns three constants, and filterByTheme(TRANSACTIONS) returns
         * ten, with this one last.
         */
        REDEEMED_REWARD_POINTS(EventTheme.TRANSACTIONS, "Redeemed Reward Points"),
        CLOSED_REWARDS_PAGE(EventTheme.REWARDS, "Closed Rewards page"),

        OPENED_MAP(EventTheme.MAP_ACTIVITY, "Opened Map"),
        SEARCHED_FOR_LOCATION(EventTheme.MAP_ACTIVITY, "Searched for Locations"),
        CLICKED_ON_LOCATION(EventTheme.MAP_ACTIVITY, "Clicked on Location"),
        SET_LOCATION_AS_FAVORITE(EventTheme.MAP_ACTIVITY, "Set Location as Favorite"),
        OPENED_LOCATION_DETAILS_PAGE(EventTheme.MAP_ACTIVITY, "Opened Location Details Page"),
        OPENED_DIRECTIONS_TO_LOCATION(EventTheme.MAP_ACTIVITY, "Opened Directions to Location"),
        CALLED_LOCATION(EventTheme.MAP_ACTIVITY, "Called Location"),
        CLOSED_MAP(EventTheme.MAP_ACTIVITY, "Closed Map"),

        OPENED_MENU(EventTheme.MENU, "Opened Menu"),
        CLOSED_MENU(EventTheme.MENU, "Closed Menu"),

        OPENED_HELP_CENTER(EventTheme.HELP_CENTER, "Opened Help Center"),
        CLICKED_ABOUT_US(EventTheme.HELP_CENTER, "Clicked on About Us"),
        CLICKED_FAQ_MENU(EventTheme.HELP_CENTER, "Clicked on FAQ Menu"),
        CLICKED_FAQ_SUBPAGE(EventTheme.HELP_CENTER, "Clicked on FAQ sub-page"),
        CLICKED_APP_FEEDBACK(EventTheme.HELP_CENTER, "Clicked on App Feedback"),
        CLOSED_HELP_CENTER(EventTheme.HELP_CENTER, "Closed Help Center"),

        /**
         * This is the only event type whose theme is SIGN_ON, so filterByTheme(SIGN_ON) returns a
         * one-element list.
         */
        OPENED_HOME_PAGE(EventTheme.SIGN_ON, "Opened Home Page"),

        /**
         * These three are declared after all the others but still belong to USER_REGISTRATION.
         * Because filtering follows declaration order, they come after CLOSED_PERSONAL_SETTINGS in
         * that theme's list of ten.
         */
        UPDATED_AUTO_CHECKIN(EventTheme.USER_REGISTRATION, "Updated autoCheckIn"),
        UPDATED_SMS_SUBSCRIPTION(EventTheme.USER_REGISTRATION, "Updated sms subscription"),
        UPDATED_AUTO_CONFIRM(EventTheme.USER_REGISTRATION, "Updated auto confirm"),

        MESSAGE_RECEIVED(EventTheme.MESSAGING, "Message received"),
        MESSAGE_VIEWED(EventTheme.MESSAGING, "Message viewed"),

        ;

        /**
         * Never null, since every constant passes a theme constant; filterByTheme depends on this
         * when it calls getTheme().equals without a null check.
         */
        private final EventTheme theme;
        /**
         * Readable label returned by getCode; it plays no part in any lookup in this enum.
         */
        private final String code;

        /**
         * Both values are taken as given; the constructor does not check that the label is
         * non-empty.
         */
        EventType(final EventTheme theme, final String code) {
            this.theme = theme;
            this.code = code;
        }

        /**
         * Returns the parent theme; this is the only link between the two levels, which
         * filterByTheme scans.
         */
        public EventTheme getTheme() {
            return this.theme;
        }

        public String getCode() {
            return this.code;

        }

        /**
         * Keeps every EventType whose theme equals the argument, in declaration order. It reads no
         * field of the constant it is called on, so any constant gives the same result. For
         * example, CHECKED_IN.filterByTheme(MENU) and OPENED_MAP.filterByTheme(MENU) both return
         * [OPENED_MENU, CLOSED_MENU]. A null theme matches nothing and yields an empty list.
         */
        public List<EventType> filterByTheme(final EventTheme eventTheme) {
            // A new list is built on each call, so a caller can add to it or sort it without
            // affecting other callers.
            final List<EventType> results = new ArrayList<EventType>();
            for (final EventType eventType : EventType.values()) {
                // Enum equals is identity, so this keeps a constant only when its theme is the
                // very constant passed in.
                if (eventType.getTheme().equals(eventTheme)) {
                    results.add(eventType);
                }
            }
            return results;
        }

    }

    /**
     * Event properties of the appropriate type
     */
    public enum EventProperty {

        /**
         * Each property ties a key string to one event type, plus a flag. Keys such as "using",
         * "source", "amount", "storeId" and "company_code" recur under many event types, so a key
         * alone does not identify a property; the pair of event type and key does.
         */
        OPENED_PERSONAL_SETTINGS_USING(EventType.OPENED_PERSONAL_SETTINGS, "using", false),

        UPDATED_PERSONAL_INFORMATION_SOURCE(EventType.UPDATED_PERSONAL_INFORMATION, "source", false),
        /**
         * For this event, source is flagged as required, while sex, age and hometown are flagged
         * optional.
         */
        UPDATED_PERSONAL_INFORMATION_SEX(EventType.UPDATED_PERSONAL_INFORMATION, "sex", true),
        UPDATED_PERSONAL_INFORMATION_AGE(EventType.UPDATED_PERSONAL_INFORMATION, "age", true),
        UPDATED_PERSONAL_INFORMATION_HOMETOWN(EventType.UPDATED_PERSONAL_INFORMATION, "hometown", true),

        UPDATED_FAVORITE_STORE_USING(EventType.UPDATED_FAVORITE_STORE, "using", false),
        /**
         * "company_code" appears under many event types, and the optional flag differs between
         * them: false here, but true for the map location events further down.
         */
        UPDATED_FAVORITE_STORE_COMPANY_CODE(EventType.UPDATED_FAVORITE_STORE, "company_code", false),

        UPDATED_PHOTOACTIVATED_SOURCE(EventType.UPDATED_PHOTOACTIVATED, "source", false),

        CHECKED_IN_METHOD(EventType.CHECKED_IN, "method", false),
        CHECKED_IN_STORE_ID(EventType.CHECKED_IN, "storeId", false),
        CHECKED_IN_COMPANY_CODE(EventType.CHECKED_IN, "company_code", false),

        PRESENTED_COUPON_COUPON_ID(EventType.PRESENTED_COUPON, "couponId", false),
        PRESENTED_COUPON_STORE_ID(EventType.PRESENTED_COUPON, "storeId", false),
        PRESENTED_COUPON_COUPON_TITLE(EventType.PRESENTED_COUPON, "coupon_title", false),
        PRESENTED_COUPON_COMPANY_CODE(EventType.PRESENTED_COUPON, "company_code", false),
        PRESENTED_COUPON_EXPIRATION_DATE(EventType.PRESENTED_COUPON, "coupon_expiration_date", false),

        PAYMENT_REQUESTED_AMOUNT(EventType.PAYMENT_REQUESTED, "amount", false),
        PAYMENT_REQUESTED_STORE_ID(EventType.PAYMENT_REQUESTED, "storeId", false),
        PAYMENT_REQUESTED_COMPANY_CODE(EventType.PAYMENT_REQUESTED, "company_code", false),
        /**
         * The coupon fields are optional, while amount, storeId, company_code and isAutoConfirmOn
         * are not. PAYMENT_ACCEPTED and PAYMENT_COMPLETE repeat this pattern.
         */
        PAYMENT_REQUESTED_COUPON_ID(EventType.PAYMENT_REQUESTED, "couponId", true),
        PAYMENT_REQUESTED_COUPON_TITLE(EventType.PAYMENT_REQUESTED, "coupon_title", true),
        PAYMENT_REQUESTED_COUPON_EXPIRATION_DATE(EventType.PAYMENT_REQUESTED, "coupon_expiration_date", true),
        PAYMENT_REQUESTED_IS_AUTO_CONFIRM_ON(EventType.PAYMENT_REQUESTED, "isAutoConfirmOn", false),

        QUICK_TOP_UP_AMOUNT(EventType.QUICK_TOP_UP, "amount", false),

        DRAIN_FUNDS_AMOUNT(EventType.DRAIN_FUNDS, "amount", false),
        DRAIN_FUNDS_STORE_ID(EventType.DRAIN_FUNDS, "storeId", false),
        DRAIN_FUNDS_COMPANY_CODE(EventType.DRAIN_FUNDS, "company_code", false),

        PAYMENT_ACCEPTED_AMOUNT(EventType.PAYMENT_ACCEPTED, "amount", false),
        PAYMENT_ACCEPTED_STORE_ID(EventType.PAYMENT_ACCEPTED, "storeId", false),
        PAYMENT_ACCEPTED_COMPANY_CODE(EventType.PAYMENT_ACCEPTED, "company_code", false),
        PAYMENT_ACCEPTED_COUPON_ID(EventType.PAYMENT_ACCEPTED, "couponId", true),
        PAYMENT_ACCEPTED_COUPON_TITLE(EventType.PAYMENT_ACCEPTED, "coupon_title", true),
        PAYMENT_ACCEPTED_COUPON_EXPIRATION_DATE(EventType.PAYMENT_ACCEPTED, "coupon_expiration_date", true),
        PAYMENT_ACCEPTED_IS_AUTO_CONFIRM_ON(EventType.PAYMENT_ACCEPTED, "isAutoConfirmOn", false),

        EARNED_REWARD_POINT_SOURCE(EventType.EARNED_REWARD_POINT, "source", false),
        EARNED_REWARD_POINT_STORE_ID(EventType.EARNED_REWARD_POINT, "storeId", false),
        EARNED_REWARD_POINT_COMPANY_CODE(EventType.EARNED_REWARD_POINT, "company_code", false),

        PAYMENT_COMPLETE_AMOUNT(EventType.PAYMENT_COMPLETE, "amount", false),
        /**
         * PAYMENT_COMPLETE has ten properties, the most of any event type here. Its storeInfo and
         * both balances are optional.
         */
        PAYMENT_COMPLETE_STORE_INFO(EventType.PAYMENT_COMPLETE, "storeInfo", true),
        PAYMENT_COMPLETE_STORE_ID(EventType.PAYMENT_COMPLETE, "storeId", false),
        PAYMENT_COMPLETE_COMPANY_CODE(EventType.PAYMENT_COMPLETE, "company_code", false),
        PAYMENT_COMPLETE_COUPON_ID(EventType.PAYMENT_COMPLETE, "couponId", true),
        PAYMENT_COMPLETE_COUPON_TITLE(EventType.PAYMENT_COMPLETE, "coupon_title", true),
        PAYMENT_COMPLETE_COUPON_EXPIRATION_DATE(EventType.PAYMENT_COMPLETE, "coupon_expiration_date", true),
        PAYMENT_COMPLETE_SVA_BALANCE(EventType.PAYMENT_COMPLETE, "sva_balance", true),
        PAYMENT_COMPLETE_LOYALTY_BALANCE(EventType.PAYMENT_COMPLETE, "loyalty_balance", true),
        PAYMENT_COMPLETE_IS_AUTO_CONFIRM_ON(EventType.PAYMENT_COMPLETE, "isAutoConfirmOn", false),

        OPENED_WALLET_USING(EventType.OPENED_WALLET, "using", false),

        ADDED_CARD_SELECT_CARD_TYPE(EventType.ADDED_CARD, "selectCardType", false),
        ADDED_CARD_AUTO_RELOAD_ENABLED(EventType.ADDED_CARD, "autoReloadEnabled", false),
        ADDED_CARD_NUMBER_OF_CARDS(EventType.ADDED_CARD, "numberOfCards", false),

        TOP_UP_AMOUNT(EventType.TOP_UP, "amount", false),
        TOP_UP_IN_DQ(EventType.TOP_UP, "inDQ", true),
        TOP_UP_SOURCE(EventType.TOP_UP, "source", false),

        OPENED_COUPON_PAGE_USING(EventType.OPENED_COUPON_PAGE, "using", false),

        EXPANDED_COUPON_COUPON_ID(EventType.EXPANDED_COUPON, "couponId", false),
        EXPANDED_COUPON_COUPON_TITLE(EventType.EXPANDED_COUPON, "coupon_title", false),
        EXPANDED_COUPON_EXPIRATION_DATE(EventType.EXPANDED_COUPON, "coupon_expiration_date", false),

        OPENED_REWARDS_PAGE_USING(EventType.OPENED_REWARDS_PAGE, "using", false),

        EXPANDED_REWARD_REWARD_ID(EventType.EXPANDED_REWARD, "rewardId", false),
        EXPANDED_REWARD_REWARD_TITLE(EventType.EXPANDED_REWARD, "reward_title", false),

        OPENED_MAP_USING(EventType.OPENED_MAP, "using", false),

        /**
         * For the map location events, every property is optional except
         * OPENED_LOCATION_DETAILS_PAGE's company_code. SEARCHED_FOR_LOCATION has no properties at
         * all.
         */
        OPENED_LOCATION_DETAILS_PAGE_LOCATION_ID(EventType.OPENED_LOCATION_DETAILS_PAGE, "locationId", true),
        OPENED_LOCATION_DETAILS_PAGE_COMPANY_CODE(EventType.OPENED_LOCATION_DETAILS_PAGE, "company_code", false),

        CLICKED_ON_LOCATION_LOCATION_ID(EventType.CLICKED_ON_LOCATION, "locationId", true),
        CLICKED_ON_LOCATION_COMPANY_CODE(EventType.CLICKED_ON_LOCATION, "company_code", true),

        SET_LOCATION_AS_FAVORITE_LOCATION_ID(EventType.SET_LOCATION_AS_FAVORITE, "locationId", true),

        OPENED_DIRECTIONS_TO_LOCATION_LOCATION_ID(EventType.OPENED_DIRECTIONS_TO_LOCATION, "locationId", true),
        OPENED_DIRECTIONS_TO_LOCATION_COMPANY_CODE(EventType.OPENED_DIRECTIONS_TO_LOCATION, "company_code", true),

        CALLED_LOCATION_LOCATION_ID(EventType.CALLED_LOCATION, "locationId", true),
        CALLED_LOCATION_COMPANY_CODE(EventType.CALLED_LOCATION, "company_code", true),

        /**
         * All six FAQ sub-page properties share the key "Page" and the event type
         * CLICKED_FAQ_SUBPAGE. So findByCodeAndEventType("Page", CLICKED_FAQ_SUBPAGE) always
         * returns the first declared, CLICKED_FAQ_SUBPAGE_PAYMENTS. Only the constant itself tells
         * the six apart, and each has exactly one value in EventPropertyValue.
         */
        CLICKED_FAQ_SUBPAGE_PAYMENTS(EventType.CLICKED_FAQ_SUBPAGE, "Page", false),

        CLICKED_FAQ_SUBPAGE_REWARDS(EventType.CLICKED_FAQ_SUBPAGE, "Page", false),

        CLICKED_FAQ_SUBPAGE_OFFERS(EventType.CLICKED_FAQ_SUBPAGE, "Page", false),

        CLICKED_FAQ_SUBPAGE_LOCATOR(EventType.CLICKED_FAQ_SUBPAGE, "Page", false),

        CLICKED_FAQ_SUBPAGE_ACCOUNT(EventType.CLICKED_FAQ_SUBPAGE, "Page", false),

        CLICKED_FAQ_SUBPAGE_APP(EventType.CLICKED_FAQ_SUBPAGE, "Page", false),

        /**
         * On the home page event, both balances are required and hero_offer is optional.
         */
        OPENED_HOME_PAGE_LOYALTY_BALANCE(EventType.OPENED_HOME_PAGE, "loyalty_balance", false),
        OPENED_HOME_PAGE_SVA_BALANCE(EventType.OPENED_HOME_PAGE, "sva_balance", false),
        OPENED_HOME_PAGE_HERO_OFFER(EventType.OPENED_HOME_PAGE, "hero_offer", true),

        UPDATED_EMAIL_SUBSCRIPTION_ACTION(EventType.UPDATED_EMAIL_SUBSCRIPTION, "action", false),
        UPDATED_EMAIL_SUBSCRIPTION_USING(EventType.UPDATED_EMAIL_SUBSCRIPTION, "using", false),

        UPDATED_AUTO_CHECKIN_ACTION(EventType.UPDATED_AUTO_CHECKIN, "action", false),
        UPDATED_AUTO_CHECKIN_USING(EventType.UPDATED_AUTO_CHECKIN, "using", false),

        UPDATED_SMS_SUBSCRIPTION_ACTION(EventType.UPDATED_SMS_SUBSCRIPTION, "action", false),
        /**
         * This auto-confirm entry sits between the two SMS entries. Since order only affects
         * filter output, filterByEventType(UPDATED_SMS_SUBSCRIPTION) still returns
         * [UPDATED_SMS_SUBSCRIPTION_ACTION, UPDATED_SMS_SUBSCRIPTION_USING].
         */
        UPDATED_AUTO_CONFIRM_ACTION(EventType.UPDATED_AUTO_CONFIRM, "action", false),
        UPDATED_SMS_SUBSCRIPTION_USING(EventType.UPDATED_SMS_SUBSCRIPTION, "using", false),

        /**
         * These keys are camelCase ("rewardTitle") where EXPANDED_REWARD uses "reward_title".
         * Matching is exact and case-sensitive, so findByCodeAndEventType("reward_title",
         * REDEEMED_REWARD_POINTS) returns null.
         */
        REDEEMED_REWARD_POINTS_REWARD_ID(EventType.REDEEMED_REWARD_POINTS, "rewardId", false),
        REDEEMED_REWARD_POINTS_COUPON_EXP_DATE(EventType.REDEEMED_REWARD_POINTS, "couponExpDate", false),
        REDEEMED_REWARD_POINTS_REWARD_TITLE(EventType.REDEEMED_REWARD_POINTS, "rewardTitle", false),
        REDEEMED_REWARD_POINTS_OLD_SPOON_BALANCE(EventType.REDEEMED_REWARD_POINTS, "oldSpoonsBalance", false),
        REDEEMED_REWARD_POINTS_NEW_SPOON_BALANCE(EventType.REDEEMED_REWARD_POINTS, "newSpoonsBalance", false),

        MESSAGE_RECEIVED_SOURCE(EventType.MESSAGE_RECEIVED, "source", false),
        MESSAGE_RECEIVED_ID(EventType.MESSAGE_RECEIVED, "messageId", true),
        MESSAGE_RECEIVED_MESSAGE(EventType.MESSAGE_RECEIVED, "message", false),
        MESSAGE_RECEIVED_ATTACHMENT(EventType.MESSAGE_RECEIVED, "attachment", true),

        MESSAGE_VIEWED_SOURCE(EventType.MESSAGE_VIEWED, "source", false),
        MESSAGE_VIEWED_ID(EventType.MESSAGE_VIEWED, "messageId", true),
        MESSAGE_VIEWED_MESSAGE(EventType.MESSAGE_VIEWED, "message", false),
        /**
         * The last constant has no trailing comma; a new property must add one here or go above
         * this line.
         */
        MESSAGE_VIEWED_ATTACHMENT(EventType.MESSAGE_VIEWED, "attachment", true)

        ;

        /**
         * Owning event type; never null, which both static lookups rely on when they call equals
         * on it.
         */
        private final EventType eventType;
        /**
         * Key string. It is unique only within one event type, except for the "Page" key shared by
         * the FAQ sub-page properties.
         */
        private final String code;
        /**
         * Flag exposed through isOptional; none of the methods in these enums reads it.
         */
        private final boolean optional;

        /**
         * Stores the three arguments unchanged; no check ties the key or flag to the event type.
         */
        EventProperty(final EventType eventType, final String code,
                      final boolean optional) {
            this.eventType = eventType;
            this.code = code;
            this.optional = optional;
        }

        public EventType getEventType() {
            return this.eventType;
        }

        public String getCode() {
            return this.code;
        }

        /**
         * Returns the flag from the declaration; for example, PAYMENT_COMPLETE_COUPON_ID gives
         * true and PAYMENT_COMPLETE_AMOUNT gives false.
         */
        public boolean isOptional() {
            return this.optional;
        }

        /**
         * Static scan keeping the properties attached to the given event type, in declaration
         * order. For example, filterByEventType(TOP_UP) returns [TOP_UP_AMOUNT, TOP_UP_IN_DQ,
         * TOP_UP_SOURCE]. An event type with no properties, such as CLOSED_MAP, or a null argument
         * gives an empty list.
         */
        public static List<EventProperty> filterByEventType(final EventType eventType) {
            // A new list on each call, so callers may change it freely.
            final List<EventProperty> results = new ArrayList<EventProperty>();
            for (final EventProperty eventProperty : EventProperty.values()) {
                if (eventProperty.getEventType().equals(eventType)) {
                    results.add(eventProperty);
                }
            }
            return results;
        }

        /**
         * Linear search for the first property whose event type and key both match. It returns
         * null rather than throwing when nothing matches, so callers must check. For example,
         * ("amount", TOP_UP) returns TOP_UP_AMOUNT, but ("amount", CHECKED_IN) returns null,
         * because CHECKED_IN has only method, storeId and company_code. A null key or event type
         * never matches, because equals(null) is false.
         */
        public static EventProperty findByCodeAndEventType(final String code, final EventType eventType) {
            for (final EventProperty eventProperty : EventProperty.values()) {
                // Both conditions are needed because keys repeat across event types; matching on
                // the key alone would return the first "amount" declared,
                // PAYMENT_REQUESTED_AMOUNT, for every event.
                if (eventProperty.getEventType().equals(eventType)
                        && eventProperty.getCode().equals(code)) {
                    // It returns at the first hit, so when keys are duplicated, as with "Page",
                    // the earliest declaration wins.
                    return eventProperty;
                }
            }
            // A null result means no such pair; it also covers keys that differ only in case.
            return null;
        }

    }

    /**
     * Values of event properties
     */
    public enum EventPropertyValue {

        /**
         * Only some properties have value constants here. For the rest, such as
         * PAYMENT_REQUESTED_AMOUNT, filterByEventProperty returns an empty list.
         */
        OPENED_PERSONAL_SETTINGS_USING_INITIAL_REGISTRATION(EventProperty.OPENED_PERSONAL_SETTINGS_USING, "initial registration"), // #OPENED_PERSONAL_SETTINGS_USING
        OPENED_PERSONAL_SETTINGS_USING_NAVIGATIONAL_MENU(EventProperty.OPENED_PERSONAL_SETTINGS_USING, "navigational menu settings"), // #OPENED_PERSONAL_SETTINGS_USING

        UPDATED_PERSONAL_INFORMATION_SOURCE_FACEBOOK(EventProperty.UPDATED_PERSONAL_INFORMATION_SOURCE, "Facebook"), // #UPDATED_PERSONAL_INFORMATION_SOURCE
        UPDATED_PERSONAL_INFORMATION_SOURCE_HUB(EventProperty.UPDATED_PERSONAL_INFORMATION_SOURCE, "HUB"), // #UPDATED_PERSONAL_INFORMATION_SOURCE
        UPDATED_PERSONAL_INFORMATION_SOURCE_APP(EventProperty.UPDATED_PERSONAL_INFORMATION_SOURCE, "App"), // #UPDATED_PERSONAL_INFORMATION_SOURCE

        UPDATED_PERSONAL_INFORMATION_SEX_M(EventProperty.UPDATED_PERSONAL_INFORMATION_SEX, "M"), // #UPDATED_PERSONAL_INFORMATION_SEX
        UPDATED_PERSONAL_INFORMATION_SEX_F(EventProperty.UPDATED_PERSONAL_INFORMATION_SEX, "F"), // #UPDATED_PERSONAL_INFORMATION_SEX

        UPDATED_FAVORITE_STORE_USING_ZIP_CODE(EventProperty.UPDATED_FAVORITE_STORE_USING, "zip code"), // #UPDATED_FAVORITE_STORE_USING
        UPDATED_FAVORITE_STORE_USING_MAP(EventProperty.UPDATED_FAVORITE_STORE_USING, "map"), // #UPDATED_FAVORITE_STORE_USING
        UPDATED_FAVORITE_STORE_USING_CURRENT_GEOLOCATION(EventProperty.UPDATED_FAVORITE_STORE_USING, "current geolocation"), // #UPDATED_FAVORITE_STORE_USING

        UPDATED_PHOTOACTIVATED_SOURCE_NEW(EventProperty.UPDATED_PHOTOACTIVATED_SOURCE, "new"), // #UPDATED_PHOTOACTIVATED_SOURCE
        UPDATED_PHOTOACTIVATED_SOURCE_EXISTING(EventProperty.UPDATED_PHOTOACTIVATED_SOURCE, "existing"), // #UPDATED_PHOTOACTIVATED_SOURCE

        /**
         * The constant name and its string differ ("auto-detect"); getCode returns the string, and
         * name() returns the constant name.
         */
        CHECKED_IN_METHOD_AUTO_DETECTED(EventProperty.CHECKED_IN_METHOD, "auto-detect"), // #CHECKED_IN_METHOD
        CHECKED_IN_METHOD_USING_HOME_PAGE_TILE(EventProperty.CHECKED_IN_METHOD, "using home-page tile"), // #CHECKED_IN_METHOD

        EARNED_REWARD_POINT_SOURCE_PAYMENT(EventProperty.EARNED_REWARD_POINT_SOURCE, "Payment"), // #EARNED_REWARD_POINT_SOURCE
        EARNED_REWARD_POINT_SOURCE_PAYMENT_COUPON(EventProperty.EARNED_REWARD_POINT_SOURCE, "Payment + Coupon"), // #EARNED_REWARD_POINT_SOURCE
        EARNED_REWARD_POINT_SOURCE_REWARD_ONLY(EventProperty.EARNED_REWARD_POINT_SOURCE, "Reward Only"), // #EARNED_REWARD_POINT_SOURCE
        EARNED_REWARD_POINT_SOURCE_GRANTED_BY_CASHIER(EventProperty.EARNED_REWARD_POINT_SOURCE, "Granted by Cashier"), // #EARNED_REWARD_POINT_SOURCE

        OPENED_WALLET_USING_NAVIGATIONAL_MENU(EventProperty.OPENED_WALLET_USING, "navigational menu"), // #OPENED_WALLET_USING
        /**
         * "home-page tile" is the string for four different properties. A value is therefore
         * identified by its property together with its string, never by the string alone.
         */
        OPENED_WALLET_USING_HOME_PAGE_TILE(EventProperty.OPENED_WALLET_USING, "home-page tile"), // #OPENED_WALLET_USING

        TOP_UP_SOURCE_AUTO_RELOAD_AFTER_TRANSACTION(EventProperty.TOP_UP_SOURCE, "auto-reload after transaction"),
        TOP_UP_SOURCE_MANUAL(EventProperty.TOP_UP_SOURCE, "manual"),

        OPENED_COUPON_PAGE_USING_NAV_MENU(EventProperty.OPENED_COUPON_PAGE_USING, "nav menu"), // #OPENED_COUPON_PAGE_USING
        OPENED_COUPON_PAGE_USING_HOME_PAGE_TILE(EventProperty.OPENED_COUPON_PAGE_USING, "home-page tile"), //#OPENED_COUPON_PAGE_USING

        OPENED_REWARDS_PAGE_USING_NAV_MENU(EventProperty.OPENED_REWARDS_PAGE_USING, "nav menu"), // #OPENED_REWARDS_PAGE_USING
        OPENED_REWARDS_PAGE_USING_HOME_PAGE_TILE(EventProperty.OPENED_REWARDS_PAGE_USING, "home-page tile"), // #OPENED_REWARDS_PAGE_USING

        OPENED_MAP_USING_NAV_MENU(EventProperty.OPENED_MAP_USING, "nav menu"), // #OPENED_MAP_USING
        OPENED_MAP_USING_HOME_PAGE_TILE(EventProperty.OPENED_MAP_USING, "home-page tile"), // #OPENED_MAP_USING

        /**
         * These share their names with EventProperty constants but belong to a different enum.
         * Each points to its own FAQ property, so
         * filterByEventProperty(CLICKED_FAQ_SUBPAGE_LOCATOR) returns only
         * [CLICKED_FAQ_SUBPAGE_LOCATOR].
         */
        CLICKED_FAQ_SUBPAGE_PAYMENTS(EventProperty.CLICKED_FAQ_SUBPAGE_PAYMENTS, "Payments"), // #CLICKED_FAQ_SUBPAGE
        CLICKED_FAQ_SUBPAGE_REWARDS(EventProperty.CLICKED_FAQ_SUBPAGE_REWARDS, "Rewards"), // #CLICKED_FAQ_SUBPAGE
        CLICKED_FAQ_SUBPAGE_OFFERS(EventProperty.CLICKED_FAQ_SUBPAGE_OFFERS, "Offers"), // #CLICKED_FAQ_SUBPAGE
        CLICKED_FAQ_SUBPAGE_LOCATOR(EventProperty.CLICKED_FAQ_SUBPAGE_LOCATOR, "Locator"), // #CLICKED_FAQ_SUBPAGE
        CLICKED_FAQ_SUBPAGE_ACCOUNT(EventProperty.CLICKED_FAQ_SUBPAGE_ACCOUNT, "Account"), // #CLICKED_FAQ_SUBPAGE
        CLICKED_FAQ_SUBPAGE_APP(EventProperty.CLICKED_FAQ_SUBPAGE_APP, "App"), // #CLICKED_FAQ_SUBPAGE

        /**
         * The email "using" property has one value, "registration page", while auto check-in below
         * has two, the registration page and the settings page.
         */
        UPDATED_EMAIL_SUBSCRIPTION_ENABLE(EventProperty.UPDATED_EMAIL_SUBSCRIPTION_ACTION, "enable"), // #UPDATED_EMAIL_SUBSCRIPTION_ACTION
        UPDATED_EMAIL_SUBSCRIPTION_DISABLE(EventProperty.UPDATED_EMAIL_SUBSCRIPTION_ACTION, "disable"), // #UPDATED_EMAIL_SUBSCRIPTION_ACTION
        UPDATED_EMAIL_SUBSCRIPTION_USING_REGISTRATION(EventProperty.UPDATED_EMAIL_SUBSCRIPTION_USING, "registration page"), // #UPDATED_EMAIL_SUBSCRIPTION_USING

        UPDATED_SMS_SUBSCRIPTION_ENABLE(EventProperty.UPDATED_SMS_SUBSCRIPTION_ACTION, "enable"),
        UPDATED_SMS_SUBSCRIPTION_DISABLE(EventProperty.UPDATED_SMS_SUBSCRIPTION_ACTION, "disable"),
        UPDATED_SMS_SUBSCRIPTION_USING_REGISTRATION(EventProperty.UPDATED_SMS_SUBSCRIPTION_USING, "registration page"),

        UPDATED_AUTO_CHECKIN_ENABLE(EventProperty.UPDATED_AUTO_CHECKIN_ACTION, "enable"), // #UPDATED_AUTO_CHECKIN_ACTION
        UPDATED_AUTO_CHECKIN_DISABLE(EventProperty.UPDATED_AUTO_CHECKIN_ACTION, "disable"), // #UPDATED_AUTO_CHECKIN_ACTION
        UPDATED_AUTO_CHECKIN_USING_REGISTRATION(EventProperty.UPDATED_AUTO_CHECKIN_USING, "registration page"), // #UPDATED_AUTO_CHECKIN_USING
        UPDATED_AUTO_CHECKIN_USING_SETTINGS(EventProperty.UPDATED_AUTO_CHECKIN_USING, "settings page"), // #UPDATED_AUTO_CHECKIN_USING

        UPDATED_AUTO_CONFIRM_ENABLE(EventProperty.UPDATED_AUTO_CONFIRM_ACTION, "enable"), // #UPDATED_AUTO_CONFIRM_ACTION
        UPDATED_AUTO_CONFIRM_DISABLE(EventProperty.UPDATED_AUTO_CONFIRM_ACTION, "disable"), // #UPDATED_AUTO_CONFIRM_ACTION

        /**
         * The received and viewed sources use the same two strings, but each is declared
         * separately against its own property, so filtering one property never returns the other's
         * values.
         */
        MESSAGE_RECEIVED_FROM_KM(EventProperty.MESSAGE_RECEIVED_SOURCE, "Koupon Media"),
        MESSAGE_RECEIVED_FROM_MESSAGING_PLATFORM(EventProperty.MESSAGE_RECEIVED_SOURCE, "Messaging Platform"),

        MESSAGE_VIEWED_FROM_KM(EventProperty.MESSAGE_VIEWED_SOURCE, "Koupon Media"),
        MESSAGE_VIEWED_FROM_MESSAGING_PLATFORM(EventProperty.MESSAGE_VIEWED_SOURCE, "Messaging Platform"),

        ;

        /**
         * Owning property; never null, which filterByEventProperty relies on when it calls equals
         * on it.
         */
        private final EventProperty eventProperty;
        /**
         * Value string; the same string, such as "enable" or "disable", recurs under different
         * properties.
         */
        private final String code;

        /**
         * Stores both arguments unchanged; nothing checks that the value fits the property's key.
         */
        EventPropertyValue(final EventProperty eventProperty, final String code) {
            this.eventProperty = eventProperty;
            this.code = code;
        }

        public EventProperty getEventProperty() {
            return eventProperty;
        }

        public String getCode() {
            return this.code;
        }

        /**
         * Static scan keeping the values whose property equals the argument, in declaration order.
         * For example, filterByEventProperty(EARNED_REWARD_POINT_SOURCE) returns four values,
         * whose strings are "Payment", "Payment + Coupon", "Reward Only" and "Granted by Cashier".
         * A property with no values, or null, yields an empty list.
         */
        public static List<EventPropertyValue> filterByEventProperty(final EventProperty eventProperty) {
            // A new list on each call, so callers can change it without affecting later calls.
            final List<EventPropertyValue> results = new ArrayList<EventPropertyValue>();
            for (final EventPropertyValue eventPropertyValue : EventPropertyValue.values()) {
                // Identity comparison of enum constants; a value belongs to exactly one property.
                if (eventPropertyValue.getEventProperty().equals(eventProperty)) {
                    results.add(eventPropertyValue);
                }
            }
            return results;
        }

    }

}
