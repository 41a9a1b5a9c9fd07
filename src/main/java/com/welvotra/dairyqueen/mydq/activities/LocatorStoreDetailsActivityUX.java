/*
 * Shows the details of one store passed in from another screen, on a page with no drawer and with
 * its own MapViewController. showForResult serializes the Store to a string extra with
 * UserSettingsMarshaller and starts this activity under REQUEST_DETAILS. onCreate reverses that
 * through getStore and adds a StoreDetailsPagePresenterUX, or finishes straight away when no store
 * comes back. The map controller is attached like the other controllers and also receives the
 * low-memory and save-state callbacks.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.MapViewController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.pagepresenter.locator.StoreDetailsPagePresenterUX;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.welvotra.dairyqueen.mydq.trait.HasMapViewController;
import com.welvotra.dairyqueen.mydq.user.UserSettingsMarshaller;
import com.dradelio.libdroid.presenter.PagePresenter;

public class LocatorStoreDetailsActivityUX
	extends DrawerNavigationActivity
	implements HasMapViewController
{
	public static final String EXTRA_STORE = "extra_store";
	public static final String EXTRA_CAN_GO_HOME = "extra_can_go_home";
	public static final String EXTRA_STORE_ONLY_SELECT_MODE = "extra_store_only_select_mode";
	
	private boolean isStoreOnlySelectMode = false;
	private boolean canGoHome = true;
	
    private MapViewController mapViewController;
	
    /**
     * Request code under which showForResult starts this screen; the parent matches it in its own
     * onActivityResult.
     */
    public static final int REQUEST_DETAILS = 11222;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mapViewController = new MapViewController(savedInstanceState);
		
		// controllers
		attachController(new ActiveActivityController(this));
		attachController(new SessionStatusController(this));
		attachController(mapViewController);
		
		canGoHome = getIntent().getBooleanExtra(EXTRA_CAN_GO_HOME, true);
		isStoreOnlySelectMode = getIntent().getBooleanExtra(EXTRA_STORE_ONLY_SELECT_MODE, false);

		// A null store means the extra was missing, so the activity finishes without adding any
		// page.
		Store store = getStore(getIntent());
		if (store != null) {
			addPage(new StoreDetailsPagePresenterUX(this, store));
		} else {
			finish();
		}
	}

	/**
	 * Returns null when the extra is absent instead of passing null to the marshaller; any other
	 * string is handed to unmarshall as a Store.
	 */
	private Store getStore(Intent i) {
		UserSettingsMarshaller marshaller = new UserSettingsMarshaller();
		String storeString = i.getStringExtra(EXTRA_STORE);
		
		return storeString != null
				? marshaller.unmarshall(storeString, Store.class)
				: null;
	}
	
	public static void showForResult(Activity parentActivity, Store store, boolean isStoreOnlySelectMode, boolean canGoHome) {
		Intent i = new Intent(parentActivity, LocatorStoreDetailsActivityUX.class);
		// With a null store the extra is left out, so the started screen reads null in getStore
		// and finishes at once.
		if (store != null) {
			UserSettingsMarshaller marshaller = new UserSettingsMarshaller();
			String storeString = marshaller.marshall(store);
			i.putExtra(EXTRA_STORE, storeString);
		}
		i.putExtra(EXTRA_STORE_ONLY_SELECT_MODE, isStoreOnlySelectMode);
		i.putExtra(EXTRA_CAN_GO_HOME, canGoHome);
		
		parentActivity.startActivityForResult(i, REQUEST_DETAILS);
	}

	@Override
	public void onPageChanged(int index, PagePresenter presenter) {
		ActionBarPresenter actionBarPresenter = getActionBarPresenter();
		super.onPageChanged(index, presenter);
		
		if (presenter instanceof StoreDetailsPagePresenterUX) {
			actionBarPresenter.setTitle(R.string.storeLocator_locationDetails);
		} 
		
		// The drawer is switched off on every page change, whatever the extras said.
		setDrawerEnabled(false);
		
		actionBarPresenter.applyView();
	}
	
    /***************************************************************
     * HasMapViewController
     ***************************************************************/
    
    public MapViewController getMapViewController() {
    	return mapViewController;
    }
    
    /***************************************************************
     * MapView lifecycle forwarding
     ***************************************************************/
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        
        mapViewController.onLowMemory();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
       super.onSaveInstanceState(bundle);
       
       // Lets the map add its state to the bundle that a recreated activity passes to the
       // MapViewController constructor.
       mapViewController.onSaveInstanceState(bundle);
    }
}
