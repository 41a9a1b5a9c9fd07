package com.welvotra.dairyqueen.mydq.model.gateway;

/**
 * One banner image, by its URL.
 */
public class AdImage {
    private String url;

    public String getUrl() {
        return url;
    }
}
