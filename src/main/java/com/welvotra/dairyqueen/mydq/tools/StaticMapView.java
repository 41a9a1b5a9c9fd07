/*
 * Builds a static map image URL from a center, zoom and pixel size, and hands it with the view to
 * AsyncImageLoader.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class StaticMapView
{
	private static final String TAG = StaticMapView.class.getSimpleName();

// ========================== Public methods =====================================

	public static void load(ImageView imageView, LatLng center, int zoom, int width, int height)
	{
		// %f prints the coordinates with six decimals, so 45.5 becomes 45.500000.
		double lat = center.latitude;
		double lng = center.longitude;
		// Locale.US keeps '.' as decimal separator in the coordinates
		String url = String.format(Locale.US,
			"http://maps.google.com/maps/api/staticmap?center=%f,%f&zoom=%d&size=%dx%d&sensor=false", lat,
			lng, zoom, width, height);

		AsyncImageLoader.load(url, imageView);
	}

}
