/*
 * Shows the ad images of one image type in the auto-advancing pager inherited from
 * ImagePagerPresenter. It reloads them whenever the event bus reports that the ad bucket has
 * changed. The constructor registers for update events, fires a refresh request, and then loads
 * whatever images the monitor already holds, so content can appear before a refresh completes.
 * aboutToLeave unregisters the handler, which stops further reloads.
 */
package com.welvotra.dairyqueen.mydq.presenter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.event.AdBucketUpdatedEvent;
import com.welvotra.dairyqueen.mydq.model.type.ImageType;
import com.welvotra.dairyqueen.mydq.monitor.AdImageMonitor;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;

import java.util.List;

//-------------------------------------------------------------------------------------------------
public class AdImagePresenter extends ImagePagerPresenter implements EventHandler {

	//---------------------------------------------------------------------------------------------
	// Members.
	
	private final ImageType imageType;
	
	//---------------------------------------------------------------------------------------------
	// Constructors.
	
	public AdImagePresenter(Context context, ImageType imageType) {
		super(context);
		this.imageType = imageType;
		
		// Registering before the refresh request is fired means a synchronous update event raised
		// in reply still reaches this handler.
		EventBus.registerEventHandler("event_ad_bucket_updated", this);
		EventBus.fire("event_ad_bucket_refresh_request");
		updateBucket();
	}
	
	//---------------------------------------------------------------------------------------------
	// Presenter overrides.
	
	@Override
	public void aboutToLeave() {
		super.aboutToLeave();
		// Called after the superclass has cancelled the page timer, so no update can restart
		// content after leaving.
		EventBus.unregisterEventHandler(this);
	}
	
	//---------------------------------------------------------------------------------------------
	// Private.
	
	private void updateBucket() {
		AdImageMonitor adImageMonitor = ServicesHolder.getAdImageMonitor();
		
		// When no monitor is available, the current pager content is left as it is.
		if (adImageMonitor != null) {
			List<Drawable> images = adImageMonitor.getBucketImages(imageType);
			setContent(images);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	// EventHandler implementation.
	
	@Override
	public void handle(Event event) {
		if (event.is("event_ad_bucket_updated")) {
			AdBucketUpdatedEvent adBucketUpdatedEvent = (AdBucketUpdatedEvent) event;
			
			// Events for other image types are ignored, so presenters for different types can
			// share the bus without reloading each other.
			if (adBucketUpdatedEvent.getImageType() == imageType) {
				updateBucket();
			}
		}
	}
	
}
//-------------------------------------------------------------------------------------------------
