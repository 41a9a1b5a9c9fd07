/*
 * Hosts the wallet screens as a stack of page presenters, starting with the wallet home page.
 * Whenever the visible page changes, onPageChanged picks a title and subtitle from the presenter's
 * type. It enables the navigation drawer only on page index 0 and shows a delete button only while
 * the edit-card page is current, then applies the action bar in one step. Back on the home page
 * closes the activity, while on any other page it falls through to the parent's handling.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.wallet.ManageWalletsPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.wallet.WalletAddCreditCardPagePresenterUX;
import com.welvotra.dairyqueen.mydq.pagepresenter.wallet.WalletAddMoneyPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.wallet.WalletEditCardPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.wallet.WalletHomePagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.wallet.WalletTransactionsPagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.dradelio.libdroid.presenter.PagePresenter;

public class WalletActivity extends DrawerNavigationActivity
{
    @Override
    public void onCreate(Bundle inSavedInstanceState)
    {
        super.onCreate(inSavedInstanceState);
        attachController(new ActiveActivityController(this));
        attachController(new SessionStatusController((this)));
        // As the first page added, the home page is the one onBackPressed treats as the point
        // where back closes the activity.
        addPage(new WalletHomePagePresenter(this));
    }

    public static void show(Context inContext)
    {
        // No extras or flags are added, so every launch through show opens on the home page.
        Intent intent = new Intent(inContext, WalletActivity.class);
        inContext.startActivity(intent);
    }

    @Override
    public void onPageChanged(int inPageIndex, PagePresenter inPagePresenter)
    {
        ActionBarPresenter actionBarPresenter = getActionBarPresenter();
        String subTitle = "";

        super.onPageChanged(inPageIndex, inPagePresenter);

        int pageTitleResId;
        // Every page except edit card gets the My Wallet title, so the home branch and the
        // fallback give the same result.
        if (inPagePresenter instanceof WalletEditCardPagePresenter)
            pageTitleResId = R.string.wallet_editCardTitle;
        else if (inPagePresenter instanceof WalletHomePagePresenter)
            pageTitleResId = R.string.wallet_myWallet;
        else
            pageTitleResId = R.string.wallet_myWallet;


        // Pages not listed here, such as home and edit card, keep the empty subtitle, so
        // setSubTitle clears any subtitle left by the previous page.
        if (inPagePresenter instanceof WalletAddMoneyPagePresenter)
            subTitle = getString(R.string.wallet_addMoney);
        else if (inPagePresenter instanceof WalletTransactionsPagePresenter)
            subTitle = getString(R.string.wallet_transactionHistory);
        else if (inPagePresenter instanceof ManageWalletsPagePresenter)
            subTitle = getString(R.string.wallet_manageCards);
        else if (inPagePresenter instanceof WalletAddCreditCardPagePresenterUX)
            subTitle = getString(R.string.wallet_addNewCard);

        // A presenter implementing HasPageTitle supplies its own title, which takes precedence
        // over the resource chosen above.
        if(inPagePresenter instanceof HasPageTitle)
            actionBarPresenter.setTitle(((HasPageTitle) inPagePresenter).getPageTitle());
        else
            actionBarPresenter.setTitle(pageTitleResId);

        actionBarPresenter.setSubTitle(subTitle);

        // Lock Drawer on all but the top most page.
        setDrawerEnabled(inPageIndex == 0);

        /**
         * Assign proper actions/icons to the action bar.
         */

        if (getCurrentPresenter() instanceof WalletEditCardPagePresenter)
            setupDeleteCardAction();
        else
            actionBarPresenter.setImageButtonAction(0, null);

        // Applied last so that the title, subtitle, drawer and button changes made above appear
        // together.
        actionBarPresenter.applyView();
    }

    /**
     * Adds the delete card button to the action bar, which will be displayed in the 'edit card' screen
     */
    private void setupDeleteCardAction()
    {
        ActionBarPresenter actionBarPresenter = getActionBarPresenter();
        // The click handler casts the current presenter to the edit-card type. This holds because
        // onPageChanged installs the handler only for that page and resets the button to null for
        // every other page.
        actionBarPresenter.setImageButtonAction(R.drawable.ic_delete_all, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WalletEditCardPagePresenter presenter = (WalletEditCardPagePresenter) getCurrentPresenter();
                presenter.onDeleteClicked();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Finishing here means back never leaves the home page for another wallet page; any other
        // page uses the parent's back handling.
        if (getCurrentPresenter() instanceof WalletHomePagePresenter)
            finish();
        else
            super.onBackPressed();
    }
}
