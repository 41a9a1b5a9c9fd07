/*
 * Shows the store locator page inside the drawer navigation shell and forwards the low-memory and
 * save-state callbacks to a MapViewController, which it also attaches as a controller and exposes
 * through HasMapViewController. Intent extras set select mode, the go-home flag and whether the
 * drawer is hidden; show passes none of them, so the defaults apply: drawer on, not in select
 * mode, and able to go home.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.MapViewController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.locator.StoreLocatorPagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.welvotra.dairyqueen.mydq.trait.HasMapViewController;
import com.dradelio.libdroid.presenter.PagePresenter;

public class LocatorActivity 
	extends DrawerNavigationActivity 
	implements HasMapViewController
{
	public static final String EXTRA_CAN_GO_HOME = "extra_can_go_home";
	public static final String EXTRA_STORE_ONLY_SELECT_MODE = "extra_store_only_select_mode";
	public static final String EXTRA_HIDE_DRAWER = "extra_hide_drawer";
	public static final String EXTRA_STORE = "extra_store";
	
	private boolean isStoreOnlySelectMode = false;
	private boolean canGoHome = true;
	private boolean hideDrawer = false;
	
    private MapViewController mapViewController;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Built from savedInstanceState before it is attached, so the map can restore its state;
		// the forwarding methods below rely on this field being set here.
		mapViewController = new MapViewController(savedInstanceState);
		
		// controllers
		attachController(new ActiveActivityController(this));
		attachController(new SessionStatusController(this));
		attachController(mapViewController);
		
		canGoHome = getIntent().getBooleanExtra(EXTRA_CAN_GO_HOME, true);
		hideDrawer = getIntent().getBooleanExtra(EXTRA_HIDE_DRAWER, false);
		isStoreOnlySelectMode = getIntent().getBooleanExtra(EXTRA_STORE_ONLY_SELECT_MODE, false);

		// first page
		addPage(new StoreLocatorPagePresenter(this, isStoreOnlySelectMode, canGoHome));
	}
	
	public static void show(Context c) {
		c.startActivity(new Intent(c, LocatorActivity.class));
	}
	
	/**
	 * Sets only the hide-drawer extra; onPageChanged then shows the back button in place of the
	 * drawer.
	 */
	public static void showWithoutDrawer(Context c) {
		Intent i = new Intent(c, LocatorActivity.class);
		i.putExtra(EXTRA_HIDE_DRAWER, true);
		c.startActivity(i);
	}
	
	@Override
	public void onPageChanged(int index, PagePresenter presenter) {
		ActionBarPresenter actionBarPresenter = getActionBarPresenter();
		super.onPageChanged(index, presenter);
		
		if(presenter instanceof StoreLocatorPagePresenter) {
			actionBarPresenter.setTitle(R.string.storeLocator_findStore);
		} 
		
		// The drawer is available only when neither hideDrawer nor select mode is set, and this is
		// reapplied on every page change.
		setDrawerEnabled(!hideDrawer && !isStoreOnlySelectMode);
		if (hideDrawer) {
			actionBarPresenter.setBackButtonVisible(true);
		}
		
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
       
       // Called after super so the map adds its own state to the same bundle that a recreated
       // activity hands to the MapViewController constructor.
       mapViewController.onSaveInstanceState(bundle);
    }
    
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the closing screen slides out to the right while the
		// previous one slides in from the left.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
