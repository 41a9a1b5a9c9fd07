/*
 * Collects preference changes through chained setters into one PreferencesData, then sends them in
 * a single PreferencesFacade.update call with the session token and an optional callback. Create
 * it through create(token), call any setters, then call update. Values never set are sent as
 * whatever PreferencesData holds by default. Each instance owns its data, so calling update again
 * resends the same values.
 */
package com.welvotra.dairyqueen.mydq.tools;

import com.welvotra.dairyqueen.mydq.model.gateway.PreferencesData;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.PreferencesResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.PreferencesFacade;

public class PreferencesUpdater
{
	private final String token;
	/**
	 * Filled only through the setters below, each of which returns this so calls chain.
	 */
	private final PreferencesData data = new PreferencesData();
	/**
	 * Stays null unless setCallback or update(callback) sets it, and in that case null is what the
	 * facade receives.
	 */
	private DqOperationCallback<PreferencesResponse> callback;

// ========================== Constructors =======================================

	private PreferencesUpdater(String token)
	{
		this.token = token;
	}

// ========================== Public methods =====================================

	public static PreferencesUpdater create(String token)
	{
		// The constructor is private, so this is the only way to get an instance.
		return new PreferencesUpdater(token);
	}

	/**
	 * Each setter stores one value in the shared data; calling the same setter twice keeps the
	 * last value.
	 */
	public PreferencesUpdater setFavoriteStoreId(Integer favoriteStoreId)
	{
		data.setFavoriteStoreId(favoriteStoreId);
		return this;
	}

	public PreferencesUpdater setAutoCheckIn(Boolean autoCheckIn)
	{
		data.setAutoCheckIn(autoCheckIn);
		return this;
	}

	public PreferencesUpdater setVibrateOnCheckIn(Boolean vibrateOnCheckIn)
	{
		data.setVibrateOnCheckIn(vibrateOnCheckIn);
		return this;
	}

	public PreferencesUpdater setReceiveSms(Boolean receiveSms)
	{
		data.setReceiveSms(receiveSms);
		return this;
	}

	public PreferencesUpdater setDeviceNotificationToken(String deviceNotificationToken)
	{
		data.setDeviceNotificationToken(deviceNotificationToken);
		return this;
	}

	public PreferencesUpdater setKeepMeSignedIn(Boolean keepMeSignedIn)
	{
		data.setKeepMeSignedIn(keepMeSignedIn);
		return this;
	}

	public PreferencesUpdater setAutoTopUpEnabled(Boolean autoTopUpEnabled)
	{
		data.setAutoTopUpEnabled(autoTopUpEnabled);
		return this;
	}

	public PreferencesUpdater setAutoTopUpWalletId(Integer autoTopUpWalletId)
	{
		data.setAutoTopUpWalletId(autoTopUpWalletId);
		return this;
	}

	public PreferencesUpdater setAutoTopUpFloor(Integer autoTopUpFloor)
	{
		data.setAutoTopUpFloor(autoTopUpFloor);
		return this;
	}

	public PreferencesUpdater setAutoTopUpAmount(Integer autoTopUpAmount)
	{
		data.setAutoTopUpAmount(autoTopUpAmount);
		return this;
	}

	public PreferencesUpdater setFacebookId(String facebookId)
	{
		data.setFacebookId(facebookId);
		return this;
	}

	public PreferencesUpdater setUseFacebookProfileImage(Boolean useFacebookProfileImage)
	{
		data.setUseFacebookProfileImage(useFacebookProfileImage);
		return this;
	}

	public PreferencesUpdater setAutoConfirmPayments(Boolean autoConfirmPayments) {
		data.setAutoConfirmPayments(autoConfirmPayments);
		return this;
	}

	public PreferencesUpdater setCallback(DqOperationCallback<PreferencesResponse> callback)
	{
		this.callback = callback;
		return this;
	}

	/**
	 * Forwards favorite store, auto check-in, SMS, vibrate, device token, keep-signed-in, Facebook
	 * id, Facebook image flag, auto-confirm and the auto top-up values, in that order. Note that SMS
	 * comes before vibrate here, unlike the order of the setters.
	 */
	public void update()
	{
		// Every field is read at call time, so setters called after update only affect the next
		// update.
		PreferencesFacade.update(token, data.getFavoriteStoreId(), data.isAutoCheckIn(),
		    data.isReceiveSms(), data.isVibrateOnCheckIn(), data.getDeviceNotificationToken(),
		    data.getKeepMeSignedIn(), data.getFacebookId(), data.getUseFacebookProfileImage(), data.getAutoConfirmPayments(),
		    data.getAutoTopUpEnabled(), data.getAutoTopUpWalletId(), data.getAutoTopUpFloor(), data.getAutoTopUpAmount(), callback);
	}

	/**
	 * Replaces any callback set earlier, then sends; the new callback stays set for later update
	 * calls.
	 */
	public void update(DqOperationCallback<PreferencesResponse> callback)
	{
		setCallback(callback).update();
	}

}
