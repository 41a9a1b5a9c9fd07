/*
 * Caches the logged-in user's reward offers and answers lookups against that cache. start marks
 * the monitor started and triggers a refresh. refresh stores the list on an OK response and fires
 * event_offers_refreshed only while started; it then calls the caller's callback and sets
 * refreshed. stop drops the cache and both flags. updateOfferList lets callers refresh through the
 * shared instance and then run an action.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import android.content.Context;
import android.os.Handler;

import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.ListOfferResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.RewardFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.tools.CollectionUtils;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.List;

public class RewardMonitor implements Monitor {

    private List<Offer> offers;
    private boolean started = false;
    private boolean refreshed = false;

    @Override
    public void start(Handler handler) {
        started = true;
        refresh(null);
    }

    @Override
    public void stop(Handler handler) {
        offers = null;
        refreshed = false;
        started = false;
    }

    public void refresh() {
        refresh(null);
    }

    /**
     * When logged out the callback gets null at once, and neither the cache nor refreshed changes;
     * otherwise refreshed is set after any response, including an error.
     */
    public void refresh(final DqOperationCallback<ListOfferResponse> callback) {
        if (!UserSettings.isLoggedIn()) {
            if (callback != null) {
                callback.execute(null);
            }
        } else {
            RewardFacade.listRewards(UserSettings.getToken(), new DqOperationCallback<ListOfferResponse>() {
                @Override
                protected void onResponse(ListOfferResponse response) {
                    onListOfferResponse(response);
                    if (callback != null) {
                        callback.execute(response);
                    }
                    refreshed = true;
                }
            });
        }
    }

    public boolean isRefreshed() {
        return refreshed;
    }

    private void onListOfferResponse(ListOfferResponse response) {
        if (response != null && response.isOk()) {
            offers = response.getData();
            if (started) {
                EventBus.fire("event_offers_refreshed");
            }
        }
    }

    public List<Offer> getOffers() {
        return offers;
    }

    /**
     * Counts offers whose reward is null.
     */
    public int getCouponsCount() {
        int count = 0;
        if (offers != null) {
            for (Offer offer : offers) {
                if (offer.getReward() == null) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Case-insensitive match; null offer ids compare as empty and so never match the non-empty id
     * required here. Returns null when nothing is cached or nothing matches.
     */
    public Offer getOfferById(String offerId) {
        if (StringUtils.isEmpty(offerId)) {
            return null;
        }

        if (!CollectionUtils.isEmpty(offers)) {
            for (Offer offer : offers) {
                String currentOfferId = StringUtils.emptyIfNull(offer.getOfferId());
                if (currentOfferId.equalsIgnoreCase(offerId)) {
                    return offer;
                }
            }
        }
        return null;
    }

    /**
     * Wrapper method: refreshes the offer list first, then runs the given action.
     *
     * @param endAction code which will perform action after refreshing list
     */
    public static void updateOfferList(Context context, final Runnable endAction) {
        // Without a monitor, endAction runs immediately; otherwise it runs once the refresh
        // callback fires, whether or not the refresh succeeded.
        RewardMonitor rewardMonitor = ServicesHolder.getRewardMonitor();
        if (rewardMonitor != null) {
            rewardMonitor.refresh(new DqOperationCallback<ListOfferResponse>(context) {
                @Override
                protected void onResponse(ListOfferResponse response) {
                    if (endAction != null) {
                        endAction.run();
                    }
                }
            });
        } else {
            if (endAction != null) {
                endAction.run();
            }
        }
    }

}
