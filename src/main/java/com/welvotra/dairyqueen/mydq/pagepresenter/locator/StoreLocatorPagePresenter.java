/*
 * Runs the store locator page: an address search box with suggestions, a feature filter popup and
 * a list/map presenter for results. Markers come from fetchStores, which loads every store that
 * passes the filter in a background task behind a progress dialog. It runs shortly after the page
 * is entered and again when the filter changes. The nearby list for list mode comes from
 * StoreListUpdateService, which is fed by address searches and by the list presenter's
 * refreshStores. Choosing a store either returns it to the calling activity or opens the details
 * screen, and check-in/out events refresh the shown state.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.locator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.LocatorStoreDetailsActivityUX;
import com.welvotra.dairyqueen.mydq.adapter.AddressAutoCompleteAdapter;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.datastore.OnItemFetchCallback;
import com.welvotra.dairyqueen.mydq.datastore.entity.StoreProxy;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.dialog.DqProgressDialog;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.type.StoreFeature;
import com.welvotra.dairyqueen.mydq.presenter.StoreLocatorFilterPresenter;
import com.welvotra.dairyqueen.mydq.presenter.StoreLocatorListPresenter;
import com.welvotra.dairyqueen.mydq.tools.AddressLocator;
import com.welvotra.dairyqueen.mydq.tools.AsyncTaskHelper;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.user.UserSettingsMarshaller;
import com.welvotra.dairyqueen.mydq.widget.PlutoButton;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.DpVisitor;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class StoreLocatorPagePresenter extends PagePresenter implements View.OnClickListener, TextView.OnEditorActionListener, StoreLocatorFilterPresenter.Delegate, StoreLocatorListPresenter.Delegate,
        StoreListUpdateService.Delegate, EventHandler {
    private static final String TAG = StoreLocatorPagePresenter.class.getSimpleName();

    /**
     * Milliseconds between aboutToEnter and the first marker fetch.
     */
    private static final int DELAY_BEFORE_FETCH_STORES = 800;
    /**
     * Margin in dp on each side of the suggestion dropdown.
     */
    private static final float DROPDOWN_WIDTH_MARGIN = 8.0f;

    @UiField
    private AutoCompleteTextView txtSearch;

    @UiField
    private Button btnSearch;

    @UiField
    private PlutoButton btnFilter;

    @UiField
    private FrameLayout frmResult;

    @UiField
    private LinearLayout lytSearchBar;

    private final StoreLocatorListPresenter storeLocatorList;

    private final StoreLocatorFilterPresenter filterPresenter;

    /**
     * Current feature filter, shared by the marker fetch and the list service; null means all
     * stores pass isStoreVisible.
     */
    private StoreFeature filter = null;

    private final Handler handler = new Handler();

    /**
     * One shared instance, so aboutToLeave can remove the pending delayed fetch.
     */
    private final Runnable fetchStoresRunnable = new Runnable() {
        @Override
        public void run() {
            fetchStores();
        }
    };

    /**
     * Non-null while a marker fetch is running, and fetchStores relies on that to skip overlapping
     * fetches.
     */
    private Dialog dlgProgress;

    private final boolean isStoreOnlySelectMode;

    private final boolean canGoHome;

    /**
     * Read once at construction; onShowDetails sends analytics based on this snapshot.
     */
    private final boolean loggedIn;

    private final StoreListUpdateService storeListUpdateService;

    /**
     * --------------------------------------------------------------------------------------------
     * ------------------------------ Constructor(s) and Initialization ---------------------------
     * --------------------------------------------------------------------------------------------
     */
    public StoreLocatorPagePresenter(Context context, boolean isStoreOnlySelectMode, boolean canGoHome) {
        super(context, R.layout.page_store_locator);
        this.isStoreOnlySelectMode = isStoreOnlySelectMode;
        this.canGoHome = canGoHome;

        this.loggedIn = UserSettings.isLoggedIn();

        txtSearch.setAdapter(new AddressAutoCompleteAdapter(context, R.layout.presenter_autocomplete_address_item));
        // Choosing a suggestion runs the same search as pressing the button.
        txtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                btnSearch.performClick();
            }
        });

        txtSearch.setDropDownWidth(getDropDownWidth());

        btnSearch.setOnClickListener(this);
        btnFilter.setOnClickListener(this);

        storeLocatorList = new StoreLocatorListPresenter(getContext(), isStoreOnlySelectMode, this);
        filterPresenter = new StoreLocatorFilterPresenter(getContext(), this, this.filter);
        // Both collaborators start with the same filter, null at this point, and later changes are
        // pushed to each of them in onLocationFilterSelection.
        storeListUpdateService = new StoreListUpdateService(this, this.filter);

        frmResult.addView(storeLocatorList.getView());
        txtSearch.setOnEditorActionListener(this);
        // Both events lead to the same refresh in handle(); the registration is undone in
        // aboutToLeave.
        EventBus.registerEventHandler("event_checked_in", this);
        EventBus.registerEventHandler("event_checked_out", this);
    }

    private int getDropDownWidth() {
        Context context = getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Full screen width minus the margin on both sides, 16 dp converted to pixels.
        return metrics.widthPixels - (int) DpVisitor.toPixels(2 * DROPDOWN_WIDTH_MARGIN);
    }

    /**
     * --------------------------------------------------------------------------------------------
     * ----------------------------------- Lifecycle methods --------------------------------------
     * --------------------------------------------------------------------------------------------
     */
    @Override
    public void aboutToEnter() {
        // Keeps the keyboard hidden on entry and defers the first marker load by 800 ms.
        getParentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        handler.postDelayed(fetchStoresRunnable, DELAY_BEFORE_FETCH_STORES);
    }

    @Override
    public void aboutToLeave() {
        super.aboutToLeave();
        // Removes a delayed fetch that hasn't run yet, so it can't start after the page is left.
        handler.removeCallbacks(fetchStoresRunnable);
        storeLocatorList.aboutToLeave();
        EventBus.unregisterEventHandler(this);
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CLOSED_MAP).send();
    }

    /**
     * --------------------------------------------------------------------------------------------
     * ------------------------------ UI Event Handling methods -----------------------------------
     * --------------------------------------------------------------------------------------------
     */
    @Override
    public void onClick(View view) {
        // The keyboard is hidden for any clicked view other than the search field itself.
        if (view != txtSearch) {
            hideKeyboard(view);
        }
        if (view == btnSearch) {
            onFindClicked();
        } else if (view == btnFilter) {
            onFilterClicked();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's search action goes through the button so it follows the same path,
        // including hiding the keyboard.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            btnSearch.performClick();
            return true;
        }

        return false;
    }

    /**
     * --------------------------------------------------------------------------------------------
     * ------------------------------------- Worker methods ---------------------------------------
     * --------------------------------------------------------------------------------------------
     */
    private void fetchStores() {
        AsyncTask<Void, Void, List<MarkerOptions>> task = new AsyncTask<Void, Void, List<MarkerOptions>>() {

            // The filter is copied when the task is created, so a later change doesn't affect this
            // run.
            private final StoreFeature storeFilter = filter;

            @Override
            protected List<MarkerOptions> doInBackground(Void... params) {
                final List<MarkerOptions> markerOptionsList = new ArrayList<MarkerOptions>();
                // Unlike the list service, this query passes no position or radius.
                DatastoreFacade.getStoreList(new OnItemFetchCallback<StoreProxy>() {
                    @Override
                    public void onFetch(StoreProxy store) {
                        if (StoreListUpdateService.isStoreVisible(store, storeFilter)) {
                            MarkerOptions markerOptions = storeLocatorList.createMarkerOptions(store);
                            // Stores for which the list presenter builds no marker are left out.
                            if (markerOptions != null) {
                                markerOptionsList.add(markerOptions);
                            }
                        }
                    }
                });
                return markerOptionsList;
            }

            @Override
            protected void onPostExecute(List<MarkerOptions> markerOptionsList) {
                storeLocatorList.setMapResults(markerOptionsList);
                // A failing dismiss, including the case where no dialog was shown, is ignored.
                // dlgProgress is cleared in every case so a later fetchStores can run.
                try {
                    dlgProgress.dismiss();
                } catch (Exception e) {
                } finally {
                    dlgProgress = null;
                }
                // Check-in state is refreshed after the new markers are set.
                storeLocatorList.refreshCheckedInOut();
            }

            @Override
            protected void onCancelled() {
                if (dlgProgress != null) {
                    dlgProgress.dismiss();
                    dlgProgress = null;
                }
            }
        };
        // A shown dialog means a fetch is running, and the call then returns without fetching. If
        // the activity is finishing, no dialog is shown but the task still runs.
        if (dlgProgress == null) {
            if (!((Activity)getContext()).isFinishing()) {
                dlgProgress = DqProgressDialog.show(getContext());
            }
            AsyncTaskHelper.execute(task);
        }
    }

    public void onBackPressed() {
        removePage(this);
    }

    /**
     * --------------------------------------------------------------------------------------------
     * -------------------------------------- Event Handlers --------------------------------------
     * --------------------------------------------------------------------------------------------
     */
    private void onFindClicked() {
        // A trimmed empty search clears the list through onUpdatePosition(null, null), which
        // cancels any pending result and reports null.
        String address = txtSearch.getText().toString().trim();
        hideKeyboard(getView());
        if (!StringUtils.isEmpty(address)) {
            AddressLocator.locate(address, new AddressLocator.Callback() {
                @Override
                public void onCompletion(Address address) {
                    // Only results with country code "us" in any case are used; null or other
                    // countries change nothing.
                    if (address != null && address.getCountryCode() != null && address.getCountryCode().equalsIgnoreCase("us")){
                        LatLng position = new LatLng(address.getLatitude(), address.getLongitude());
                        storeLocatorList.locateOnMap(position);
                        if (storeLocatorList.isListMode()) {
                            // The radius comes from passing MIN_RADIUS_METERS as the screen size:
                            // 30000*3 = 90000, (60000/70000)*10 truncates to 8, and the radius
                            // becomes 30000 + 8*7000 = 86000 m.
                            storeListUpdateService.onUpdatePosition(position, StoreListUpdateService.MIN_RADIUS_METERS);
                        }
                    }
                }
            });
            AnalyticsUtils.createEvent(AnalyticsTypes.EventType.SEARCHED_FOR_LOCATION).send();
        } else {
            storeListUpdateService.onUpdatePosition(null, null);
        }
    }

    private void onFilterClicked() {
        // The popup is three times as wide as the button. Its vertical offset is the search bar
        // height minus the button's bottom edge.
        filterPresenter.setPopupWindowWidth(btnFilter.getWidth() * 3);
        filterPresenter.getPopupWindow().showAsDropDown(btnFilter, 0, lytSearchBar.getHeight() - btnFilter.getBottom());
    }

    /**
     * Filter popup callback
     */
    @Override
    public void onLocationFilterSelection(StoreFeature locationFilter) {
        // Compared by reference; a new filter reloads the markers and updates the list service.
        if (filter != locationFilter) {
            filter = locationFilter;
            fetchStores();
            storeListUpdateService.onUpdateFilter(filter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the details screen reports a home click, that result is handed on and the parent
        // activity finishes. The checked-in and favourite states are refreshed either way.
        if (requestCode == LocatorStoreDetailsActivityUX.REQUEST_DETAILS) {
            if (data != null && data.getBooleanExtra("extra_home_clicked", false)) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("extra_home_clicked", true);
                getParentActivity().setResult(Activity.RESULT_OK, resultIntent);
                finishParentActivity();
            }
            storeLocatorList.refreshCheckedInOut();
            storeLocatorList.refreshFavStore();
        }
    }

    /**
     * Events
     *  - "event_checked_in"
     *  - "event_checked_out"
     */
    @Override
    public void handle(Event event) {
            // Both registered events are treated the same, so the event itself is not inspected.
            storeLocatorList.refreshCheckedInOut();
    }

    @Override
    public void onStoreSelected(Store store) {
        Intent intent = new Intent();
        // The chosen store is returned to the calling activity as "extra_store", and the activity
        // finishes after a 50 ms delay.
        intent.putExtra("extra_store", new UserSettingsMarshaller().marshall(store));
        getParentActivity().setResult(Activity.RESULT_OK, intent);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishParentActivity();
            }
        }, 50);
    }

    @Override
    public void onShowDetails(Store store) {
        // Analytics are sent only for users logged in when the page was created; the details
        // screen opens in every case.
        if (loggedIn) {
            AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CLICKED_ON_LOCATION)
                    .addProperty(AnalyticsTypes.EventProperty.CLICKED_ON_LOCATION_LOCATION_ID, store.getId())
                    .addProperty(AnalyticsTypes.EventProperty.CLICKED_ON_LOCATION_COMPANY_CODE, store.getCompanyCode())
                    .send();
        }
        LocatorStoreDetailsActivityUX.showForResult(getParentActivity(), store, isStoreOnlySelectMode, canGoHome);
    }

    @Override
    public void onStartUpdate() {
        storeLocatorList.onStartUpdateListOfStores();
    }

    @Override
    public void onUpdated(List<Integer> list) {
        storeLocatorList.setResults(list);
    }

    @Override
    public void refreshStores(LatLng centerPosition, int screenSize) {
        // Moves of the list presenter's map feed the list service with the center and screen size;
        // getNewRadius turns the screen size into a fetch radius.
        storeListUpdateService.onUpdatePosition(centerPosition, screenSize);
    }
}
