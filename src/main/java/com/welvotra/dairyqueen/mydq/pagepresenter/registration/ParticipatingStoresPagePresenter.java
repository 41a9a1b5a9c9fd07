/*
 * Finds stores offering the mobile-payment feature near either the device's location or a typed
 * address, lists them, and lets the user go on to registration. On first show it checks whether a
 * location provider is on: if so it uses the last known fix, otherwise it offers a dialog leading
 * to the system location settings or to manual search. Each position goes through findStores to
 * StoreListUpdateService, which calls back onStartUpdate and onUpdated with store ids; those ids
 * are resolved through DatastoreFacade into item presenters in storeSection. Location updates are
 * removed before searching, continuing or leaving the page.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.registration;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.adapter.AddressAutoCompleteAdapter;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.dialog.DqCustomDialog;
import com.welvotra.dairyqueen.mydq.itempresenter.ParticipatingStoreItemPresenter;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.type.StoreFeature;
import com.welvotra.dairyqueen.mydq.pagepresenter.locator.StoreListUpdateService;
import com.welvotra.dairyqueen.mydq.tools.AddressLocator;
import com.welvotra.dairyqueen.mydq.tools.LocationTools;
import com.welvotra.dairyqueen.mydq.tools.ToastTools;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.dradelio.libdroid.presenter.ListPresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.DpVisitor;
import com.dradelio.libdroid.tools.StringUtils;
import com.dradelio.libdroid.widget.listview.PresenterListAdapter;

import java.util.List;

public class ParticipatingStoresPagePresenter extends ListPresenter implements View.OnClickListener, TextView.OnEditorActionListener, LocationListener, HasPageTitle, StoreListUpdateService.Delegate {

    private static final String TAG = ParticipatingStoresPagePresenter.class.getSimpleName();
    /**
     * Passed as the second argument on every call to the update service, alongside the position.
     */
    private static final int SCREEN_SIZE_METERS = 10000;
    /**
     * Margin in dp on each side of the address dropdown; it is doubled in getDropDownWidth to
     * cover both edges.
     */
    private static final float DROPDOWN_WIDTH_MARGIN = 8.f;

    @UiField
    private Button btnSearch;
    @UiField
    private Button btnContinue;
    @UiField
    private Button btnCancel;
    @UiField
    private AutoCompleteTextView txtSearch;
    @UiField
    private LinearLayout lytSearchBar;
    @UiField
    private LinearLayout lytHint;
    @UiField
    private TextView txtHint;

    /**
     * Holds one item presenter per store id that resolves to a stored Store; it is added as a
     * section in setupUi.
     */
    private final PresenterListAdapter<ParticipatingStoreItemPresenter> storeSection;

    private final StoreFeature filter;

    /**
     * Makes the location check in onShow run only on the first show of this presenter.
     */
    private boolean onShowDone = false;
    /**
     * Set when the location settings screen is launched, so that onResume retries location only
     * after returning from it.
     */
    private boolean settingsStarted = false;

    /**
     * Last position sent to the update service; null means no search position, which onUpdated
     * uses to choose between a "not found" hint and no hint.
     */
    private LatLng currentPosition = null;
    /**
     * Device fix from the location listener; an empty search box falls back to it.
     */
    private LatLng myLocation = null;

    private final StoreListUpdateService storeListUpdateService;

    public ParticipatingStoresPagePresenter(Context context) {
        super(context, R.layout.page_participating_stores);

        storeSection = new PresenterListAdapter<>();

        filter = StoreFeature.MobilePayment;
        storeListUpdateService = new StoreListUpdateService(this, filter);

        setupUi();
    }

    private void setupUi() {
        btnSearch.setOnClickListener(this);
        btnContinue.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        txtSearch.setAdapter(new AddressAutoCompleteAdapter(getContext(), R.layout.presenter_autocomplete_address_item));
        // Picking an address suggestion runs the same search as the button, using the text the
        // field holds after the selection.
        txtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onSearchClicked();
            }
        });
        txtSearch.setOnEditorActionListener(this);
        // Computed once at setup from the screen width at that moment.
        txtSearch.setDropDownWidth(getDropDownWidth());

        addSection(storeSection);
    }

    @Override
    public void onClick(View v) {

        if (v == btnSearch) {
            onSearchClicked();
        } else if (v == btnContinue) {
            onContinueClicked();
        } else if (v == btnCancel) {
            onCancelClicked();
        }
    }

    private void onCancelClicked() {
        hideKeyboard(getView());
        getParentActivity().onBackPressed();
    }

    /**
     * A null or empty hint hides the hint panel and also hides the cancel button; a non-empty hint
     * leaves the cancel button as it is.
     */
    private void showHint(String hint) {
        if (!StringUtils.isEmpty(hint)) {
            txtHint.setText(hint);
            lytHint.setVisibility(View.VISIBLE);
        } else {
            lytHint.setVisibility(View.GONE);
            txtHint.setText("");
            btnCancel.setVisibility(View.INVISIBLE);
        }
    }

    private void onContinueClicked() {
        stopLocationUpdates();
        hideKeyboard(getView());
        // goto Registration
        pushPage(new RegistrationFirstPartPagePresenter(getContext()));
    }

    private void onSearchClicked() {
        // Trimmed so that text made only of spaces counts as empty and falls back to the device
        // location.
        String text_search = txtSearch.getText().toString().trim();

        hideKeyboard(getView());
        txtSearch.dismissDropDown();
        // Without this, a fix arriving later while currentPosition is still null would start its
        // own search and replace the user's search.
        stopLocationUpdates();

        if (!StringUtils.isEmpty(text_search)) {

            // A found address is searched around its coordinates; a null address puts the cursor
            // back in the field with its text selected and shows a "not found" toast.
            AddressLocator.locate(text_search, new AddressLocator.Callback() {
                @Override
                public void onCompletion(Address address) {
                    if (address != null) {
                        LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                        findStores(latLng);
                    } else {
                        txtSearch.requestFocus();
                        showKeyboard(txtSearch);
                        txtSearch.setSelection(0, txtSearch.getText().length());
                        ToastTools.showToast(getContext(), getString(R.string.registration_addressNotFound));
                    }
                }
            });
        } else {
            // myLocation is still null when no fix has arrived, and findStores then sends a null
            // position.
            findStores(myLocation);
        }
    }

    private void findStores(LatLng position) {
        // A non-null position is preceded by a null one, so the service gets two updates in that
        // order; a null position is sent only once.
        if (position != null) storeListUpdateService.onUpdatePosition(null, SCREEN_SIZE_METERS);
        // Recorded before the update is sent, so onUpdated can tell a search with no results from
        // having no position.
        currentPosition = position;

        hideKeyboard(getView());

        showHint("");
        storeListUpdateService.onUpdatePosition(position, SCREEN_SIZE_METERS);
    }

    private int getDropDownWidth() {
        // For example, if 16 dp converts to 48 pixels, a screen 1080 pixels wide gives a dropdown
        // 1032 pixels wide.
        return getContext().getResources().getDisplayMetrics().widthPixels - DpVisitor.toPixels(2 * DROPDOWN_WIDTH_MARGIN);
    }

    @Override
    public void onStartUpdate() {
        Log.d(TAG, "onStartUpdate");
        storeSection.clear();
        storeSection.refresh();

        showHint("");
    }

    @Override
    public void onUpdated(List<Integer> resultIds) {

        // One id selects the singular hint and several the plural one; an empty or null result
        // clears the list and focuses the search field with its text selected.
        if (resultIds != null && !resultIds.isEmpty()) {

            if (resultIds.size() == 1)
                showHint(getString(R.string.registration_storeFound));
            else
                showHint(getString(R.string.registration_storesFound));

            btnCancel.setVisibility(View.INVISIBLE);
            setResults(resultIds);

        } else {
            storeSection.clear();
            storeSection.refresh();

            // The "not found" hint and the cancel button appear only after a search with a real
            // position; with no position the hint is just cleared.
            if (currentPosition != null) {
                showHint(getString(R.string.registration_storeNotFound));
                btnCancel.setVisibility(View.VISIBLE);
            } else {
                showHint("");
            }

            txtSearch.requestFocus();
            txtSearch.setSelection(0, txtSearch.getText().length());
            showKeyboard(txtSearch);
        }
    }

    private void setResults(List<Integer> resultIds) {
        storeSection.clear();
        if (resultIds != null && resultIds.size() > 0) {
            for (Integer id : resultIds) {
                // Ids with no stored Store are skipped, so the list can be shorter than the id
                // count that chose the hint.
                Store store = DatastoreFacade.get(id);
                if (store != null) storeSection.add(new ParticipatingStoreItemPresenter(getContext(), store));
            }
            hideKeyboard(getView());
        }
        // Refreshed even when nothing was added, so that the cleared list is redrawn.
        storeSection.refresh();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        // Only the keyboard's search action is consumed; any other action returns false and gets
        // the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            onSearchClicked();
            handled = true;
        }
        return handled;
    }

    void showLocationsSettingsDialog() {
        DqCustomDialog.show(
                getContext(),
                getString(R.string.registration_turnOnLocationServices),
                getString(R.string.btn_later),
                getString(R.string.btn_settings),
                true,
                new DqCustomDialog.Callback() {
                    @Override
                    public void onButtonLeftClicked() {
                        // The "later" button leads to manual address entry without location.
                        proceedWithNoGPS();
                    }

                    @Override
                    public void onButtonRightClicked() {
                        // The "settings" button opens the system location settings; onResume
                        // checks the providers again on return.
                        openSettings();
                    }
                });
    }

    /**
     * Stops listening and readies the search field so the user can type an address.
     */
    private void proceedWithNoGPS() {
        stopLocationUpdates();
        txtSearch.requestFocus();
        showKeyboard(txtSearch);
        txtSearch.setSelection(0, txtSearch.getText().length());
        showHint("");
    }

    private void openSettings() {
        Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Set before launching so that the flag is already set when onResume runs after the
        // settings screen.
        settingsStarted = true;
        startActivity(gpsOptionsIntent);
    }

    @Override
    public void onShow() {
        super.onShow();
        if (!onShowDone) {
            onShowDone = true;
            if (isGPSOn()) {
                requestLocation();
            } else {
                showLocationsSettingsDialog();
            }
        }
    }

    @Override
    public void aboutToLeave() {
        super.aboutToLeave();
        // Removes this listener as the page leaves, so no fix is handled after that.
        stopLocationUpdates();
    }

    /**
     * Acts only on the first resume after openSettings; if both providers are still off nothing
     * happens and the dialog is not shown again.
     */
    public void onResume() {
        if (settingsStarted) {
            settingsStarted = false;
            if (isGPSOn()) {
                requestLocation();
            }
        }
    }

    private void requestLocation() {
        // Passes this presenter as the listener; when a cached fix exists, updates are removed and
        // it is handled at once as a new fix, otherwise this method does nothing more.
        Location lastKnownLocation = LocationTools.getLastKnownLocation(getContext(), this);
        if (lastKnownLocation != null) {
            stopLocationUpdates();
            onLocationChanged(lastKnownLocation);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix with no search yet starts a search around it; once currentPosition is set,
        // a fix only refreshes the list and keeps the current results.
        if (location != null) {
            myLocation = new LatLng(location.getLatitude(), location.getLongitude());
            stopLocationUpdates();
            if (currentPosition == null) {
                showLocation(location);
            } else {
                storeSection.refresh();
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    private void stopLocationUpdates() {
        // Called from several paths, so it runs whether or not updates are currently requested.
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    private void showLocation(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        findStores(latLng);
    }

    private boolean isGPSOn() {
        boolean isOn = false;
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Either the GPS or the network provider being enabled counts as location on.
            isOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return isOn;
    }

    @Override
    public String getPageTitle() {
        return getString(R.string.registration_findParticipatingStores);
    }
}
