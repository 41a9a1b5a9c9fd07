/*
 * Holds a user's preference values as private fields, each with a plain getter and setter and no
 * checks. Every field is boxed, so any of them can be null for a value that was never set. Getters
 * return the value unchanged, and unboxing a null into a primitive throws NullPointerException.
 */
package com.welvotra.dairyqueen.mydq.model.gateway;

@SuppressWarnings("unused")
public class PreferencesData {
    /**
     * The favorite store id is an Integer here; null means none is set.
     */
    private Integer favoriteStoreId;
    private Boolean autoCheckIn;
    private Boolean vibrateOnCheckIn;
    private Boolean receiveSms;
    /**
     * The token is opaque text, stored and returned unchanged.
     */
    private String deviceNotificationToken;
    private Boolean keepMeSignedIn;
    /**
     * The four auto top-up fields are independent. Nothing here requires a wallet id, floor or
     * amount when the flag is true, and no unit is set for floor or amount.
     */
    private Boolean autoTopUpEnabled;
    private Integer autoTopUpWalletId;
    private Integer autoTopUpFloor;
    private Integer autoTopUpAmount;
    /**
     * facebookId, useFacebookProfileImage and profileImageUrl are set separately; the flag does
     * not clear or fill in the URL.
     */
    private String facebookId;
    private Boolean useFacebookProfileImage;
    private String profileImageUrl;
    /**
     * autoConfirmPayments is a boxed flag like the rest, so null and false are distinct values
     * here.
     */
    private Boolean autoConfirmPayments;

    public Integer getFavoriteStoreId() {
        return favoriteStoreId;
    }

    public void setFavoriteStoreId(Integer favoriteStoreId) {
        this.favoriteStoreId = favoriteStoreId;
    }

    /**
     * Boolean getters mix is and get names, such as isAutoCheckIn beside getKeepMeSignedIn, so
     * search for both prefixes.
     */
    public Boolean isAutoCheckIn() {
        return autoCheckIn;
    }

    public void setAutoCheckIn(Boolean autoCheckIn) {
        this.autoCheckIn = autoCheckIn;
    }

    public Boolean isVibrateOnCheckIn() {
        return vibrateOnCheckIn;
    }

    public void setVibrateOnCheckIn(Boolean vibrateOnCheckIn) {
        this.vibrateOnCheckIn = vibrateOnCheckIn;
    }

    public Boolean isReceiveSms() {
        return receiveSms;
    }

    public void setReceiveSms(Boolean receiveSms) {
        this.receiveSms = receiveSms;
    }

    public String getDeviceNotificationToken() {
        return deviceNotificationToken;
    }

    public void setDeviceNotificationToken(String deviceNotificationToken) {
        this.deviceNotificationToken = deviceNotificationToken;
    }

    public Boolean getKeepMeSignedIn() {
        return keepMeSignedIn;
    }

    public void setKeepMeSignedIn(Boolean keepMeSignedIn) {
        this.keepMeSignedIn = keepMeSignedIn;
    }

    public Boolean getAutoTopUpEnabled() {
        return autoTopUpEnabled;
    }

    public void setAutoTopUpEnabled(Boolean autoTopUpEnabled) {
        this.autoTopUpEnabled = autoTopUpEnabled;
    }

    public Integer getAutoTopUpWalletId() {
        return autoTopUpWalletId;
    }

    public void setAutoTopUpWalletId(Integer autoTopUpWalletId) {
        this.autoTopUpWalletId = autoTopUpWalletId;
    }

    public Integer getAutoTopUpFloor() {
        return autoTopUpFloor;
    }

    public void setAutoTopUpFloor(Integer autoTopUpFloor) {
        this.autoTopUpFloor = autoTopUpFloor;
    }

    public Integer getAutoTopUpAmount() {
        return autoTopUpAmount;
    }

    public void setAutoTopUpAmount(Integer autoTopUpAmount) {
        this.autoTopUpAmount = autoTopUpAmount;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public Boolean getUseFacebookProfileImage() {
        return useFacebookProfileImage;
    }

    public void setUseFacebookProfileImage(Boolean useFacebookProfileImage) {
        this.useFacebookProfileImage = useFacebookProfileImage;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public Boolean getAutoConfirmPayments() {
        return autoConfirmPayments;
    }

    public void setAutoConfirmPayments(Boolean autoConfirmPayments) {
        this.autoConfirmPayments = autoConfirmPayments;
    }
}
