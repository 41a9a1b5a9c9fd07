/*
 * Sends one analytics event to the analytics service. recordEvent puts the event, theme, fixed
 * tenant name, device details and product details into one argument map. It posts that map as JSON
 * under the recordEvent method name, then runs the optional end action once the request completes.
 */
package com.welvotra.dairyqueen.mydq.serverfacade;

import android.util.Log;

import com.welvotra.dairyqueen.mydq.analytics.AnalyticsEvent;
import com.welvotra.dairyqueen.mydq.network.AnalyticsRequestFactory;
import com.welvotra.dairyqueen.mydq.network.JsonNetworkOperation;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;

import java.util.Map;
import java.util.TreeMap;

public class AnalyticsServiceFacade {

	private static final String TAG = "AnalyticsServiceFacade";
	private static final String TENANT_NAME = "Dairy Queen";
	
	public static final String PATH   = "analyticsService";
	public static final String METHOD = "recordEvent";

	/*
	 * Method: 	recordEvent
	 */
	public static void recordEvent(AnalyticsEvent event, String theme, String deviceOs, String deviceOsVersion, Map<String, Object> deviceDetails, String productName, String productVersion, final Runnable endAction) {

		Request request = AnalyticsRequestFactory.createRequest(PATH);
		
		// A TreeMap is used, so the arguments iterate in alphabetical key order whatever order
		// they are put in.
		Map<String, Object> args = new TreeMap<String, Object>();		
		
		args.put("theme", theme);
		args.put("event", event);
		args.put("tenantName", TENANT_NAME);
		
		args.put("deviceOs", deviceOs); 
		args.put("deviceOsVersion", deviceOsVersion); 
		args.put("deviceDetails", deviceDetails); 
		args.put("productName",  productName);
		args.put("productVersion",  productVersion);
		
		SimpleNetworkOperation op = JsonNetworkOperation.post(args, METHOD);
		request.execute(op, new RequestCallback() {			
			@Override
			protected void onCompletion(String result) {
				// Any reply that contains the word error in any letter case is logged, for example
				// {"status":"Error"}. The end action runs either way, so callers cannot use it to
				// tell success from failure.
				if(result != null && result.toUpperCase().contains("ERROR")) {
					Log.e(TAG, result);
				}
				if(endAction != null) {
					endAction.run();
				}
			}			
		});			
	}

}
