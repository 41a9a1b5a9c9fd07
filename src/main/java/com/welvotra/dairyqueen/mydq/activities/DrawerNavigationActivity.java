package com.welvotra.dairyqueen.mydq.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.event.DqEventNames;
import com.welvotra.dairyqueen.mydq.monitor.MessagingV2Monitor;
import com.welvotra.dairyqueen.mydq.presenter.drawer.DrawerPresenter;
import com.welvotra.dairyqueen.mydq.presenter.drawer.DrawerPresenterSigned;
import com.welvotra.dairyqueen.mydq.presenter.drawer.DrawerPresenterUnsigned;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.presenter.PagePresenter;

/**
 * Base activity whose page stack sits beside a navigation drawer: the signed-in drawer when a user
 * is logged in, the guest drawer otherwise. The action bar's menu button opens and closes the
 * drawer while it is enabled and goes back otherwise. By default the drawer is enabled on the
 * first page only; subclasses set their own state after super.onPageChanged.
 */
public abstract class DrawerNavigationActivity extends ActionBarNavigationActivity implements EventHandler {

    /** The events that change the drawer or the message badge; handled while resumed. */
    private static final String[] DRAWER_EVENTS = {
            DqEventNames.EVENT_MESSAGE_LIST_CHANGED,
            DqEventNames.EVENT_MESSAGE_READ,
            DqEventNames.EVENT_MESSAGE_RECEIVED,
            DqEventNames.EVENT_PROFILE_IMAGE_UPDATED,
            DqEventNames.EVENT_PROFILE_UPDATED
    };

    /** Closes a home screen that a logout (or a guest's sign-in) leaves below the login screen. */
    private final EventHandler finishOnLogout = new EventHandler() {
        @Override
        public void handle(Event event) {
            finish();
        }
    };

    private DrawerLayout drawerLayout;
    private DrawerPresenter drawerPresenter;
    private boolean signedIn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentViewId(R.layout.page_drawer_container);
        super.onCreate(savedInstanceState);

        drawerLayout = (DrawerLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        signedIn = UserSettings.isLoggedIn();
        drawerPresenter = signedIn
                ? new DrawerPresenterSigned(this, drawerLayout)
                : new DrawerPresenterUnsigned(this, drawerLayout);

        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                drawerPresenter.aboutToEnter();
                drawerPresenter.onShow();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerPresenter.aboutToLeave();
            }
        });

        getActionBarPresenter().setTitleOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getActionBarPresenter().isDrawerEnabled()) {
                    onBackPressed();
                } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });
    }

    /**
     * For the home screens, which stay below the screens that their drawer opens.
     */
    protected void finishOnLogout() {
        EventBus.registerEventHandler(DqEventNames.EVENT_LOGOUT, finishOnLogout);
    }

    @Override
    protected void onDestroy() {
        EventBus.unregisterEventHandler(finishOnLogout);
        super.onDestroy();
    }

    /**
     * A disabled drawer is closed and locked, and the menu button shows back instead.
     */
    public void setDrawerEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled
                ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getActionBarPresenter().setDrawerEnabled(enabled);
    }

    @Override
    protected boolean canGoBackAtIndex(int pageIndex) {
        return pageIndex > 0;
    }

    @Override
    public void onPageChanged(int index, PagePresenter presenter) {
        super.onPageChanged(index, presenter);
        setDrawerEnabled(!canGoBackAtIndex(index));
    }

    @Override
    public void handle(Event event) {
        if (event.is(DqEventNames.EVENT_PROFILE_IMAGE_UPDATED)) {
            drawerPresenter.onProfilePictureUpdated();
        } else if (event.is(DqEventNames.EVENT_PROFILE_UPDATED)) {
            drawerPresenter.onProfileUpdated();
        } else {
            updateUnreadMessageNumber();
        }
    }

    /**
     * The inbox count in the drawer and the action bar's badge; always 0 for a guest.
     */
    private void updateUnreadMessageNumber() {
        MessagingV2Monitor monitor = ServicesHolder.getMessagingMonitor();
        int unread = signedIn && monitor != null ? monitor.getUnreadMessagesCount() : 0;
        drawerPresenter.setUnreadMessageNumber(unread);
        getActionBarPresenter().setMessageNumber(unread);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Events are missed while paused, so the count is read again.
        for (String name : DRAWER_EVENTS) {
            EventBus.registerEventHandler(name, this);
        }
        updateUnreadMessageNumber();
    }

    @Override
    protected void onPause() {
        EventBus.unregisterEventHandler(this);
        super.onPause();
    }

    /**
     * The guest drawer starts the welcome tour for a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        drawerPresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }
}
