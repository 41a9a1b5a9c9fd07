package com.welvotra.dairyqueen.mydq.model.gateway;

import java.util.List;

/**
 * The banner images for one screen, named by an ImageType constant.
 */
public class AdBucket {
    private Long id;
    private String imageType;
    private List<AdImage> images;

    public Long getId() {
        return id;
    }

    public String getImageType() {
        return imageType;
    }

    public List<AdImage> getImages() {
        return images;
    }
}
