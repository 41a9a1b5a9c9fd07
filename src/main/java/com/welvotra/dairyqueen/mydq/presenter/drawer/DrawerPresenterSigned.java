package com.welvotra.dairyqueen.mydq.presenter.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.welvotra.dairyqueen.mydq.DqCustomerApplication;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.DashboardActivity;
import com.welvotra.dairyqueen.mydq.activities.HelpActivity;
import com.welvotra.dairyqueen.mydq.activities.LocatorActivity;
import com.welvotra.dairyqueen.mydq.activities.MenuActivity;
import com.welvotra.dairyqueen.mydq.activities.MessageCenterActivity;
import com.welvotra.dairyqueen.mydq.activities.OffersActivity;
import com.welvotra.dairyqueen.mydq.activities.ProfileActivity;
import com.welvotra.dairyqueen.mydq.activities.RewardsActivity;
import com.welvotra.dairyqueen.mydq.activities.SettingsActivity;
import com.welvotra.dairyqueen.mydq.activities.TermsActivity;
import com.welvotra.dairyqueen.mydq.activities.WalletActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.itempresenter.NavigationDrawerItemPresenter;
import com.welvotra.dairyqueen.mydq.monitor.MessagingV2Monitor;
import com.welvotra.dairyqueen.mydq.presenter.NavigationDrawerFooterPresenter;
import com.welvotra.dairyqueen.mydq.presenter.NavigationDrawerHeaderPresenter;
import com.welvotra.dairyqueen.mydq.tools.UserTools;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.presenter.ListPresenter;
import com.dradelio.libdroid.tools.StringUtils;
import com.dradelio.libdroid.widget.listview.PresenterListAdapter;
import com.dradelio.libdroid.widget.listview.PresenterListClickListener;

public class DrawerPresenterSigned extends ListPresenter implements DrawerPresenter {

    private static final String TAG = DrawerPresenterSigned.class.getSimpleName();

    private final PresenterListAdapter<NavigationDrawerItemPresenter> sectionMenu =
            new PresenterListAdapter<NavigationDrawerItemPresenter>();

    private final DrawerLayout layout;

    private final NavigationDrawerHeaderPresenter header;
    private final NavigationDrawerFooterPresenter footer;

    private final NavigationDrawerItemPresenter itemHome;
    private final NavigationDrawerItemPresenter itemMessageCenter;
    private final NavigationDrawerItemPresenter itemMenu;
    private final NavigationDrawerItemPresenter itemHelp;
    private final NavigationDrawerItemPresenter itemSettings;
    private final NavigationDrawerItemPresenter itemLogout;
    private final NavigationDrawerItemPresenter itemTermsAndConditions;
    private final NavigationDrawerItemPresenter itemPrivacyPolicy;

    public DrawerPresenterSigned(final Context context,
                                 final DrawerLayout layout) {
        super(layout);

        this.layout = layout;

        header = new NavigationDrawerHeaderPresenter(context, false, new NavigationDrawerHeaderPresenter.Delegate() {
            @Override
            public void onNameClicked() {
                Activity activity = getParentActivity();
                if (activity.getClass() != ProfileActivity.class) {
                    ProfileActivity.show(context);
                    if (activity.getClass() != DashboardActivity.class) {
                        activity.finish();
                    }
                }
                layout.closeDrawers();
            }
        });
        header.setName(getUserName());

        footer = new NavigationDrawerFooterPresenter(context);

        itemHome = new NavigationDrawerItemPresenter(
                context, R.drawable.ic_drawer_home,
                R.string.navigationDrawer_home, DashboardActivity.class);

        itemMessageCenter = new NavigationDrawerItemPresenter(
                context, R.drawable.ic_drawer_message_center,
                R.string.navigationDrawer_inbox,
                MessageCenterActivity.class);

        itemMenu = new NavigationDrawerItemPresenter(
                context, R.drawable.ic_drawer_menu,
                R.string.navigationDrawer_menu,
                MenuActivity.class);

        itemHelp = new NavigationDrawerItemPresenter(
                context, R.drawable.ic_drawer_help,
                R.string.navigationDrawer_help,
                HelpActivity.class);

        itemSettings = new NavigationDrawerItemPresenter(
                context, R.drawable.ic_drawer_settings,
                R.string.navigationDrawer_settings,
                SettingsActivity.class);

        itemLogout = new NavigationDrawerItemPresenter(
                context, R.drawable.ic_drawer_logout,
                R.string.navigationDrawer_logout,
                null);

        itemTermsAndConditions = new NavigationDrawerItemPresenter(
                context, R.drawable.ic_drawer_tc,
                R.string.navigationDrawer_termsAndConditions,
                null);

        itemPrivacyPolicy = new NavigationDrawerItemPresenter(
                context, R.drawable.ic_drawer_privacy,
                R.string.navigationDrawer_privacyPolicy,
                null);

        sectionMenu.setHeader(header);
        sectionMenu.setFooter(footer);

        sectionMenu.add(itemHome);
        sectionMenu.add(itemMessageCenter);
        sectionMenu.add(itemMenu);
        sectionMenu.add(itemHelp);
        sectionMenu.add(itemSettings);
        sectionMenu.add(itemLogout);
        sectionMenu.add(itemTermsAndConditions);
        sectionMenu.add(itemPrivacyPolicy);

        updateNotificationBadge();
        updateFooter();

        addSection(
                sectionMenu,
                new PresenterListClickListener<NavigationDrawerItemPresenter>(
                        sectionMenu) {

                    @Override
                    public void onSelection(NavigationDrawerItemPresenter item,
                                            View view) {
                        onItemSelected(item);
                    }
                });
    }

    private void onItemSelected(NavigationDrawerItemPresenter item) {
        Activity activity = getParentActivity();

        if (item == itemTermsAndConditions) {
            TermsActivity.showTermsAndConditions(activity);
            if (activity.getClass() != DashboardActivity.class) {
                activity.finish();
            }
            layout.closeDrawers();
        } else if (item == itemPrivacyPolicy) {
            TermsActivity.showPrivacyPolicy(activity);
            if (activity.getClass() != DashboardActivity.class) {
                activity.finish();
            }
            layout.closeDrawers();
        } else if (item.getActivityClass() == null) {
            // Only the logout item has no target activity left at this point
            UserTools.logout(activity, layout);
        } else if (item.getActivityClass() == DashboardActivity.class &&
                activity.getClass() != DashboardActivity.class) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("extra_home_clicked", true);
            activity.setResult(Activity.RESULT_OK, resultIntent);
            activity.finish();
        } else  if (!item.getActivityClass().isInstance(activity)) {
            Intent intent = new Intent(activity,
                    item.getActivityClass());
            sendNavigationAnalyticEvent(item);
            activity.startActivity(intent);

            if (activity.getClass() != DashboardActivity.class) {
                activity.finish();
            }

            layout.closeDrawers();
        } else {
            layout.closeDrawers();
        }
    }

    @Override
    public void onShow() {
        updateNotificationBadge();
        updateFooter();
        updateHeader();

        super.onShow();
    }

    private String getUserName() {
        String s = "";
        try {
            s = UserSettings.getUser().getFullNameString();
        } catch (Exception e) {
            Log.e (TAG, "Not able to get user name");
        }
        return s;
    }

    private void updateNotificationBadge() {
        if (ServicesHolder.getMessagingMonitor() != null) {
            MessagingV2Monitor monitor = ServicesHolder.getMessagingMonitor();
            int unreadCount = monitor.getUnreadMessagesCount();
            setUnreadMessageNumber(unreadCount);
        }
    }

    @Override
    public void setUnreadMessageNumber(int unreadMessageNumber) {
        itemMessageCenter.setShowNotification(unreadMessageNumber > 0);
        itemMessageCenter.setNotificationNumber(unreadMessageNumber);

        sectionMenu.refresh();
    }

    private void updateFooter() {
        footer.setVersion(
                StringUtils.emptyIfNull(DqCustomerApplication.getVersionName()));
    }

    private void updateHeader() {
        header.setName(getUserName());
    }

    private void sendNavigationAnalyticEvent(NavigationDrawerItemPresenter item) {
        if (item != null) {
            if (item.getActivityClass() == WalletActivity.class) {
                sendOpenWalletAnalyticEvent();
            } else if (item.getActivityClass() == LocatorActivity.class) {
                sendOpenMapAnalyticEvent();
            } else if (item.getActivityClass() == HelpActivity.class) {
                sendOpenHelpAnalyticEvent();
            } else if (item.getActivityClass() == RewardsActivity.class) {
                sendOpenRewardsAnalyticEvent();
            } else if (item.getActivityClass() == OffersActivity.class) {
                sendOpenCouponsAnalyticEvent();
            }
        }
    }

    private void sendOpenWalletAnalyticEvent() {
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.OPENED_WALLET).addProperty(
                AnalyticsTypes.EventPropertyValue.OPENED_WALLET_USING_NAVIGATIONAL_MENU).send();
    }

    private void sendOpenMapAnalyticEvent() {
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.OPENED_MAP).addProperty(
                AnalyticsTypes.EventPropertyValue.OPENED_MAP_USING_NAV_MENU).send();
    }

    private void sendOpenHelpAnalyticEvent() {
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.OPENED_HELP_CENTER).send();
    }

    private void sendOpenRewardsAnalyticEvent() {
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.OPENED_REWARDS_PAGE).addProperty(
                AnalyticsTypes.EventPropertyValue.OPENED_REWARDS_PAGE_USING_NAV_MENU).send();
    }

    private void sendOpenCouponsAnalyticEvent() {
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.OPENED_COUPON_PAGE).addProperty(
                AnalyticsTypes.EventPropertyValue.OPENED_COUPON_PAGE_USING_NAV_MENU).send();
    }

    @Override
    public void onProfilePictureUpdated() {
        header.onProfilePictureUpdated();
    }

    @Override
    public void onProfileUpdated() {
        header.setName(getUserName());
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        getListView().setOnItemClickListener(onItemClickListener);
    }
}
