/*
 * Event carrying an ImageType as its payload under the ad-bucket-updated name; getImageType casts
 * the stored data back.
 */
package com.welvotra.dairyqueen.mydq.event;

import com.welvotra.dairyqueen.mydq.model.type.ImageType;
import com.dradelio.libdroid.event.Event;

public class AdBucketUpdatedEvent extends Event {
    public AdBucketUpdatedEvent(ImageType type) {
        super(DqEventNames.EVENT_AD_BUCKET_UPDATED, type);
    }

    public ImageType getImageType() {
        return (ImageType) getData();
    }
}
