/*
 * Holds one offer's data as private fields, each with a plain getter and setter and no checks or
 * logic. The start and end dates are kept as unparsed strings, the type is an OfferType and the
 * reward is a nested Reward object; any of these may be null.
 */
package com.welvotra.dairyqueen.mydq.model.gateway;

import com.welvotra.dairyqueen.mydq.model.type.OfferType;

@SuppressWarnings("unused")
public class Offer {
    /**
     * Boxed, so it stays null when unset. isActive returns it as is, and unboxing a null into a
     * boolean throws NullPointerException.
     */
    private Boolean active;
    private String offerId;
    /**
     * Kept as raw text. Nothing here parses or orders offerStart and offerEnd, so comparing them
     * as strings compares text, not dates.
     */
    private String offerStart;
    private String offerEnd;
    private String offerTitle;
    private String offerHeader;
    private OfferType offerType;
    /**
     * Three separate image addresses, each set and read on its own; none falls back to another
     * when it is null.
     */
    private String imageURL;
    private String bigImageURL;
    private Reward reward;
    private String description;
    private String validAtCompanyCode;
    private String thumbnailURL;

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public String getOfferEnd() {
        return offerEnd;
    }

    public void setOfferEnd(String offerEnd) {
        this.offerEnd = offerEnd;
    }

    public String getOfferStart() {
        return offerStart;
    }

    public void setOfferStart(String offerStart) {
        this.offerStart = offerStart;
    }

    public String getOfferTitle() {
        return offerTitle;
    }

    public void setOfferTitle(String offerTitle) {
        this.offerTitle = offerTitle;
    }

    public String getOfferHeader() {
        return offerHeader;
    }

    public void setOfferHeader(String offerHeader) {
        this.offerHeader = offerHeader;
    }

    public OfferType getOfferType() {
        return offerType;
    }

    public void setOfferType(OfferType offerType) {
        this.offerType = offerType;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getBigImageURL() {
        return bigImageURL;
    }

    public void setBigImageURL(String bigImageURL) {
        this.bigImageURL = bigImageURL;
    }

    public Reward getReward() {
        return reward;
    }

    public void setReward(Reward reward) {
        this.reward = reward;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValidAtCompanyCode() {
        return validAtCompanyCode;
    }

    public void setValidAtCompanyCode(String validAtCompanyCode) {
        this.validAtCompanyCode = validAtCompanyCode;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

}
