/*
 * Keeps locally downloaded ad image sets, one per ImageType, matched to the server's ad buckets,
 * and serves them as drawables. A list request is sent at construction and, while the app is in
 * the foreground, scheduled again only once five minutes have passed since the last list that
 * returned data. For each image type it downloads a bucket whose id differs from the stored one,
 * or clears a stored type the server no longer lists. Stored ids and marshalled file path lists
 * live in AppSettings keyed by type name, and an AdBucketUpdatedEvent is fired after each change.
 * getBucketImages reads the paths back and falls back to built-in banners when anything is
 * missing.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.event.AdBucketUpdatedEvent;
import com.welvotra.dairyqueen.mydq.model.StringList;
import com.welvotra.dairyqueen.mydq.model.gateway.AdBucket;
import com.welvotra.dairyqueen.mydq.model.type.ImageType;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.ListAdBucketResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.AdImageFacade;
import com.welvotra.dairyqueen.mydq.tools.DrawableTools;
import com.welvotra.dairyqueen.mydq.tools.adimage.BucketDownloader;
import com.welvotra.dairyqueen.mydq.user.UserSettingsMarshaller;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdImageMonitor implements Monitor, EventHandler {

    private static final String TAG = AdImageMonitor.class.getSimpleName();

    /**
     * Five minutes in milliseconds: startPolling schedules nothing until this long has passed
     * since the last list with data.
     */
    private static final int MIN_POLL_INTERVAL = 5 * 60 * 1000;
    /**
     * Five seconds between being asked to poll and the request being sent.
     */
    private static final int POLL_DELAY = 5 * 1000;

    private Handler handler;
    private final UserSettingsMarshaller marshaller = new UserSettingsMarshaller();

    /**
     * Zero means no list has succeeded yet, so the first startPolling always schedules. It is set
     * only when data comes back, so failed requests do not delay the next try.
     */
    private long lastPollTime = 0;

    public AdImageMonitor() {
        // Sends a first list request during construction, run directly rather than through a
        // handler, so it happens before start.
        pollRunnable.run();
    }

    @Override
    public void start(Handler handler) {
        EventBus.registerEventHandler("event_ad_bucket_refresh_request", this);
        EventBus.registerEventHandler("event_app_state_changed", this);

        // The handler must be set before the call below, because onAppModeChanged does nothing
        // while it is null.
        this.handler = handler;

        // Applies the current mode at once instead of waiting for the next state-change event.
        onAppModeChanged(ActiveActivityMonitor.getApplicationMode());
    }

    @Override
    public void stop(Handler handler) {
        EventBus.unregisterEventHandler(this);
        stopPolling();
        // With the handler cleared, later mode changes and refresh requests do nothing until start
        // runs again.
        this.handler = null;
    }

    private void onAppModeChanged(ActiveActivityMonitor.Mode mode) {
        Log.d(TAG, "app mode changed: " + mode);
        if (handler != null) {
            if (mode == ActiveActivityMonitor.Mode.FOREGROUND) {
                startPolling();
            } else {
                stopPolling();
            }
        }
    }

    private void startPolling() {
        if (handler != null) {
            // Removing any pending poll first means at most one request is queued on this handler.
            stopPolling();
            long now = System.currentTimeMillis();
            // Example: if a list succeeded at time T, a foreground event at T plus 2 minutes posts
            // nothing, while one at T plus 6 minutes posts a request for 5 seconds later.
            if (now > lastPollTime + MIN_POLL_INTERVAL) {
                handler.postDelayed(pollRunnable, POLL_DELAY);
            }
        }
    }

    private void stopPolling() {
        if (handler != null) {
            handler.removeCallbacks(pollRunnable);
        }
    }

    @Override
    public void handle(Event event) {
        if (event.is("event_ad_bucket_refresh_request")) {
            // A refresh request is still subject to the five-minute limit and the handler check in
            // startPolling.
            startPolling();
        } else if (event.is("event_app_state_changed")) {
            onAppModeChanged(ActiveActivityMonitor.getApplicationMode());
        }
    }

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            request();
        }
    };

    private void request() {
        // A null or non-ok response goes to onRequestFailure; only an ok response reaches
        // onRequestComplete.
        AdImageFacade.list(new DqOperationCallback<ListAdBucketResponse>() {
            @Override
            protected void onResponse(ListAdBucketResponse response) {
                if (response != null && response.isOk()) {
                    onRequestComplete(response.getData());
                } else {
                    onRequestFailure();
                }
            }
        });
    }

    private void onRequestFailure() {
        //Nothing to do
    }

    private void onRequestComplete(List<AdBucket> data) {
        // A null list leaves lastPollTime unchanged and touches no stored bucket.
        if (data != null) {
            Map<ImageType, AdBucket> map = buildBucketMap(data);
            lastPollTime = System.currentTimeMillis();
            // Walks every ImageType, not just the returned ones, so types missing from the
            // response have their stored bucket removed.
            for (ImageType imageType : ImageType.values()) {
                AdBucket bucket = map.get(imageType);
                if (bucket != null) {
                    Long id = bucket.getId();
                    // Downloads only when the stored id differs; e.g. stored 7 and server 7 skips,
                    // while stored 7 and server 8, or nothing stored, starts a download.
                    if (!isUpdated(imageType, id)) {
                        downloadAdBucket(bucket);
                    }
                } else {
                    Long id = AppSettings.getAdBucketId(imageType.name());
                    // Clears and notifies only when an id was stored, so types that were never
                    // saved fire no event.
                    if (id != null) {
                        removeBucket(imageType);
                    }
                }
            }
        }
    }

    private void removeBucket(ImageType imageType) {
        AppSettings.setAdBucketId(imageType.name(), null);
        AppSettings.setAdBucket(imageType.name(), null);
        EventBus.fire(new AdBucketUpdatedEvent(imageType));
    }

    private Map<ImageType, AdBucket> buildBucketMap(List<AdBucket> data) {
        Map<ImageType, AdBucket> map = new HashMap<ImageType, AdBucket>();
        if (data != null) {
            for (AdBucket bucket : data) {
                // Buckets with a null or unknown type string are dropped; if two buckets share a
                // type, the later one in the list wins.
                ImageType imageType = getImageType(bucket.getImageType());
                if (imageType != null) {
                    map.put(imageType, bucket);
                }
            }
        }

        return map;
    }

    private boolean isUpdated(ImageType imageType, Long id) {
        Long currentBucketId = AppSettings.getAdBucketId(imageType.name());
        // A null stored id never matches, so a type with nothing stored always counts as out of
        // date.
        boolean ok = currentBucketId != null && currentBucketId.equals(id);

        return ok;
    }

    private ImageType getImageType(String s) {
        ImageType imageType = null;
        if (s != null) {
            try {
                // valueOf needs an exact, case-sensitive match; an unmatched name throws
                // IllegalArgumentException, which becomes null here.
                imageType = ImageType.valueOf(s);
            } catch (IllegalArgumentException e) {
                //Do nothing
            }
        }

        return imageType;
    }

    private void downloadAdBucket(AdBucket adBucket) {
        new BucketDownloader(adBucket) {
            @Override
            public void onComplete(AdBucket adBucket, List<String> paths) {
                // Saving the id only after a completed download is what later makes isUpdated
                // return true for this bucket.
                String marshalledBucket = marshaller.marshall(paths);
                // Keys use the bucket's raw type string, which equals the ImageType name because
                // only buckets whose string parsed get downloaded.
                AppSettings.setAdBucketId(adBucket.getImageType(), adBucket.getId());
                AppSettings.setAdBucket(adBucket.getImageType(), marshalledBucket);

                EventBus.fire(new AdBucketUpdatedEvent(getImageType(adBucket.getImageType())));
            }

            @Override
            public void onFailed(AdBucket adBucket) {
                // On failure both stored values are cleared, so the next list with data retries
                // the download and readers fall back to the default banner.
                AppSettings.setAdBucketId(adBucket.getImageType(), null);
                AppSettings.setAdBucket(adBucket.getImageType(), null);

                EventBus.fire(new AdBucketUpdatedEvent(getImageType(adBucket.getImageType())));
            }

        }.download();
    }

    private List<String> getBucket(ImageType imageType) {
        String marshalledBucket = AppSettings.getAdBucket(imageType.name());
        List<String> paths = null;
        // A missing or empty stored value yields null, which getBucketImages treats as no bucket.
        if (!StringUtils.isEmpty(marshalledBucket)) {
            paths = marshaller.unmarshall(marshalledBucket, StringList.class);
        }

        return paths;
    }

    public List<Drawable> getBucketImages(ImageType imageType) {
        List<Drawable> imageDrawables;
        List<String> paths = getBucket(imageType);
        // If any single file fails to load, createDrawables returns null and the whole set is
        // replaced by the one default banner.
        if (paths != null && !paths.isEmpty()) {
            imageDrawables = createDrawables(paths);
            if (imageDrawables == null || imageDrawables.isEmpty()) {
                imageDrawables = getDefaultImages(imageType);
            }
        } else {
            imageDrawables = getDefaultImages(imageType);
        }

        return imageDrawables;
    }

    private List<Drawable> getDefaultImages(ImageType imageType) {
        List<Drawable> imageDrawables = new ArrayList<Drawable>();
        // Each type maps to one built-in banner; the default branch leaves the list empty for a
        // type without a case.
        switch (imageType) {
            case HOME:
                imageDrawables.add(DrawableTools.getDrawable(AppContextHolder.getAppContext(), R.drawable.img_banner_home));
                break;
            case LOGIN:
                imageDrawables.add(DrawableTools.getDrawable(AppContextHolder.getAppContext(), R.drawable.img_banner_main));
                break;
            case STAY_INFORMED:
                imageDrawables.add(DrawableTools.getDrawable(AppContextHolder.getAppContext(), R.drawable.img_banner_info));
                break;
            //Nothing to do
            default:
                break;
        }

        return imageDrawables;
    }

    private List<Drawable> createDrawables(List<String> paths) {
        // Stored paths are relative to the external storage root and joined to it with a slash;
        // e.g. a stored a/b.png becomes root/a/b.png.
        String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        List<Drawable> imageDrawables = new ArrayList<Drawable>();
        for (String path : paths) {
            Drawable drawable = DrawableTools.getDrawableFromPath(externalStoragePath + "/" + path);
            if (drawable != null) {
                imageDrawables.add(drawable);
            } else {
                // Drops the partial list at the first unreadable file, so callers never get an
                // incomplete set.
                imageDrawables = null;
                break;
            }
        }

        return imageDrawables;
    }

}
