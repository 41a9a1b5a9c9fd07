/*
 * Hosts the wallet card pages, starting from ManageWalletsPagePresenter, and is launched for a
 * result through setupAutoReload with REQUEST_AUTO_RELOAD. onCreate attaches two controllers that
 * receive the lifecycle events the base class forwards, and reads an optional boolean extra that
 * may stay null. Each page change sets the title and subtitle from the page type, keeps the drawer
 * disabled, and shows a delete button in the action bar only while the edit-card page is current.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.wallet.ManageWalletsPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.wallet.WalletAddCreditCardPagePresenterUX;
import com.welvotra.dairyqueen.mydq.pagepresenter.wallet.WalletEditCardPagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.dradelio.libdroid.presenter.PagePresenter;

public class AutoReloadActivity extends DrawerNavigationActivity {
    
    /**
     * setupAutoReload always puts this extra, so autoReload is null only when the activity is
     * started some other way.
     */
    private static final String EXTRA_AUTO_RELOAD = "extra_auto_reload";
    public static final int REQUEST_AUTO_RELOAD = 11300;
    public static final int RESULT_DONE = 5429;
    
    
    /**
     * Boxed so it has three states: true, false, or null when the intent carries no extra.
     */
    private Boolean autoReload;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        attachController(new ActiveActivityController(this));
        attachController(new SessionStatusController(this));
        
        // no extra leaves the auto reload state unset
        if (getIntent().hasExtra(EXTRA_AUTO_RELOAD)) {
            // The default true never applies, since the extra is known to be present here.
            autoReload = getIntent().getBooleanExtra(EXTRA_AUTO_RELOAD, true);
        } else {
            autoReload = null;
        }
        
        // Added in onCreate, before the base onStart shows page 0, so this becomes the first page
        // shown.
        addPage(new ManageWalletsPagePresenter(this, autoReload));
    }
    
    public static void setupAutoReload(Activity parentActivity, boolean autoReload) {
        Intent intent = new Intent(parentActivity, AutoReloadActivity.class);
        intent.putExtra(EXTRA_AUTO_RELOAD, autoReload);
        parentActivity.startActivityForResult(intent, REQUEST_AUTO_RELOAD);
    }
    
    @Override
    public void onPageChanged(int pageIndex, PagePresenter currentPage) {
        ActionBarPresenter actionBarPresenter = getActionBarPresenter();
        String tagTitle = "";
        
        // super enables the home button; the title, subtitle and image button are then set, and
        // applyView at the end applies them together.
        super.onPageChanged(pageIndex, currentPage);
        
        int pageTitleResourceId;
        // Title choice: a page implementing HasPageTitle supplies its own; otherwise the edit-card
        // page gets the edit title and every other page the wallet title. The subtitle is empty
        // except on the manage and add-card pages.
        if (currentPage instanceof WalletEditCardPagePresenter) {
            pageTitleResourceId = R.string.wallet_editCardTitle;
        } else {
            pageTitleResourceId = R.string.wallet_myWallet;
        }
        
        if (currentPage instanceof ManageWalletsPagePresenter) {
            tagTitle = getString(R.string.wallet_manageCards);
        } else if (currentPage instanceof WalletAddCreditCardPagePresenterUX) {
            tagTitle = getString(R.string.wallet_addNewCard);
        }
        
        if (currentPage instanceof HasPageTitle) {
            actionBarPresenter.setTitle(((HasPageTitle) currentPage).getPageTitle());
        } else {
            actionBarPresenter.setTitle(pageTitleResourceId);
        }
        
        actionBarPresenter.setSubTitle(tagTitle);
        
        // The drawer is disabled on every page of this activity.
        setDrawerEnabled(false);
        
        if(getCurrentPresenter() instanceof WalletEditCardPagePresenter){
            setupDeleteCardAction();
        }else{
            // Resource 0 with a null listener clears the delete button left over from the edit
            // page.
            actionBarPresenter.setImageButtonAction(0, null);
        }
        actionBarPresenter.applyView();
    }
    
    private void setupDeleteCardAction() {
        ActionBarPresenter actionBarPresenter = getActionBarPresenter();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current presenter at click time; the cast holds because every page
                // change away from the edit page removes this action.
                WalletEditCardPagePresenter page = (WalletEditCardPagePresenter) getCurrentPresenter();
                page.onDeleteClicked();
            }
        };
        actionBarPresenter.setImageButtonAction(R.drawable.ic_delete_all, clickListener);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
