/*
 * Reads and changes the user's settings on the gateway. get posts the token to preferences/get.
 * The two update methods build their arguments from the token plus the given settings and post
 * them. Every method passes the parsed PreferencesResponse to the callback when one is given.
 */
package com.welvotra.dairyqueen.mydq.serverfacade;

import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.network.RequestFactory;
import com.welvotra.dairyqueen.mydq.network.ResponseParser;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.welvotra.dairyqueen.mydq.response.PreferencesResponse;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;

import java.util.Map;

/**
 * Both update methods post to "preferences/update", and each sends only the non-null settings it is given.
 */
public class PreferencesFacade {
	/**
	 * Each method appends its endpoint name here, giving preferences/get or preferences/update.
	 */
	public static final String PATH         = "preferences/";
	
	/* 
	 * Method: 	get 
	 */
	public static void get(final String token, final DqOperationCallback<PreferencesResponse> callback) {
		Request request = RequestFactory.createRequest(PATH + "get");
		Map<String, String> args = RequestFacade.getArgs();
		// The token is added without a null check, unlike the optional settings in the update
		// methods.
		args.put("token", token);
		
		SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String result) {
				PreferencesResponse response = ResponseParser.parseResponse(result, PreferencesResponse.class);
				if(callback != null) {
					callback.execute(response);
				}
			}
		});
	}
	
	/* 
	 * Method: 	updateAutoTopUp
	 */
	public static void updateAutoTopUp(final String token, final Boolean autoTopUpEnabled, final Integer autoTopUpWalletId, final Integer autoTopUpFloor, final Integer autoTopUpAmount, final DqOperationCallback<PreferencesResponse> callback) {
		// A narrower form of update: only the four auto top-up keys can be sent from here.
		Request request = RequestFactory.createRequest(PATH + "update");
		Map<String, String> args = RequestFacade.getArgs();
		
		args.put("token", token);
		
		if(autoTopUpEnabled != null) {
			// Booleans and integers are sent as their toString text, for example true or 25.
			args.put("autoTopUpEnabled", autoTopUpEnabled.toString());
		}		
		if(autoTopUpWalletId != null) {
			args.put("autoTopUpWalletId", autoTopUpWalletId.toString());
		}
		if(autoTopUpFloor != null) {
			args.put("autoTopUpFloor", autoTopUpFloor.toString());
		}
		if(autoTopUpAmount != null) {
			args.put("autoTopUpAmount", autoTopUpAmount.toString());
		}
		
		
		// For example, with enabled true, wallet id 12 and the other two null, the request carries
		// only token, autoTopUpEnabled=true and autoTopUpWalletId=12.
		SimpleNetworkOperation op = SimpleNetworkOperation.post(args);		
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String result) {
				PreferencesResponse response = ResponseParser.parseResponse(result, PreferencesResponse.class);
				if(callback != null) {
					callback.execute(response);
				}
			}						
		});
	}
	
	/* 
	 * Method: 	update
	 */
	public static void update(final String token, final Integer favoriteStoreId, final Boolean autoCheckIn, final Boolean receiveSms, final Boolean vibrateOnCheckIn, final String deviceNotificationToken, final Boolean keepMeSignedIn, final String facebookId, final Boolean useFacebookProfileImage, final Boolean autoConfirmPayments, final Boolean autoTopUpEnabled, final Integer autoTopUpWalletId, final Integer autoTopUpFloor, final Integer autoTopUpAmount, final DqOperationCallback<PreferencesResponse> callback) {
		// Every parameter except the token and callback is optional, so a caller changing one
		// setting passes null for the rest.
		Request request = RequestFactory.createRequest(PATH + "update");
		Map<String, String> args = RequestFacade.getArgs();
		
		args.put("token", token);
		if(favoriteStoreId != null) {
			args.put("favoriteStoreId", favoriteStoreId.toString());
		}
		if(autoCheckIn != null) {
			args.put("autoCheckIn", autoCheckIn.toString());
		}	
		// vibrateOnCheckIn is added before receiveSms, the reverse of the parameter order; each
		// key is distinct, so the order of these puts does not change the arguments.
		if(vibrateOnCheckIn != null) {
			args.put("vibrateOnCheckIn", vibrateOnCheckIn.toString());
		}
		if(receiveSms != null) {
			args.put("receiveSms", receiveSms.toString());
		}
		if(deviceNotificationToken != null) {
			// The two string settings are sent as given; an empty string is still sent, because
			// only null is skipped.
			args.put("deviceNotificationToken", deviceNotificationToken);
		}
		if(keepMeSignedIn != null) {
			args.put("keepMeSignedIn", keepMeSignedIn.toString());
		}
		if(facebookId != null) {
			args.put("facebookId", facebookId);
		}
		if(useFacebookProfileImage != null) {
			args.put("useFacebookProfileImage", useFacebookProfileImage.toString());
		}
		if(autoConfirmPayments != null) {
			args.put("autoConfirmPayments", autoConfirmPayments.toString());
		}
		if(autoTopUpEnabled != null) {
			args.put("autoTopUpEnabled", autoTopUpEnabled.toString());
		}
		if(autoTopUpWalletId != null) {
			args.put("autoTopUpWalletId", autoTopUpWalletId.toString());
		}
		if(autoTopUpFloor != null) {
			args.put("autoTopUpFloor", autoTopUpFloor.toString());
		}
		if(autoTopUpAmount != null) {
			args.put("autoTopUpAmount", autoTopUpAmount.toString());
		}
		
		SimpleNetworkOperation op = SimpleNetworkOperation.post(args);		
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String result) {
				PreferencesResponse response = ResponseParser.parseResponse(result, PreferencesResponse.class);
				// As with the other methods, a null callback means the parsed reply is dropped.
				if(callback != null) {
					callback.execute(response);
				}
			}						
		});
	}
}
