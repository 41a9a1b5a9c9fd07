package com.welvotra.dairyqueen.mydq.presenter.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;

import com.welvotra.dairyqueen.mydq.DqCustomerApplication;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.DashboardUnsignedActivity;
import com.welvotra.dairyqueen.mydq.activities.HelpActivity;
import com.welvotra.dairyqueen.mydq.activities.LocatorActivity;
import com.welvotra.dairyqueen.mydq.activities.LoginActivity;
import com.welvotra.dairyqueen.mydq.activities.MenuActivity;
import com.welvotra.dairyqueen.mydq.activities.RegistrationActivity;
import com.welvotra.dairyqueen.mydq.activities.TermsActivity;
import com.welvotra.dairyqueen.mydq.activities.WelcomeTourActivity;
import com.welvotra.dairyqueen.mydq.errorhandling.ErrorHandler;
import com.welvotra.dairyqueen.mydq.itempresenter.NavigationDrawerItemPresenter;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.presenter.NavigationDrawerFooterPresenter;
import com.welvotra.dairyqueen.mydq.presenter.NavigationDrawerHeaderPresenter;
import com.welvotra.dairyqueen.mydq.response.CheckApiLevelResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.SubscriberFacade;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.presenter.ListPresenter;
import com.dradelio.libdroid.tools.StringUtils;
import com.dradelio.libdroid.widget.listview.PresenterListAdapter;
import com.dradelio.libdroid.widget.listview.PresenterListClickListener;

public class DrawerPresenterUnsigned extends ListPresenter implements DrawerPresenter {

    private static final String TAG = DrawerPresenterUnsigned.class.getSimpleName();
    private static final int ACTIVITY_DELAY = 100;

    private final PresenterListAdapter<NavigationDrawerItemPresenter> sectionMenu =
            new PresenterListAdapter<NavigationDrawerItemPresenter>();

    private final Handler handler = new Handler();

    private final DrawerLayout layout;

    private final NavigationDrawerHeaderPresenter header;
    private final NavigationDrawerFooterPresenter footer;

    private final NavigationDrawerItemPresenter itemHome;
    private final NavigationDrawerItemPresenter itemSignIn;
    private final NavigationDrawerItemPresenter itemLocations;
    private final NavigationDrawerItemPresenter itemMenu;
    private final NavigationDrawerItemPresenter itemHelp;
    private final NavigationDrawerItemPresenter itemTour;
    private final NavigationDrawerItemPresenter itemTermsAndConditions;
    private final NavigationDrawerItemPresenter itemPrivacyPolicy;

    public DrawerPresenterUnsigned(Context context,
                                   final DrawerLayout layout) {
        super(layout);

        this.layout = layout;

        header = new NavigationDrawerHeaderPresenter(context, true, new NavigationDrawerHeaderPresenter.Delegate() {
            @Override
            public void onNameClicked() {
                signUp();
            }
        });
        header.setGuestMode();

        footer = new NavigationDrawerFooterPresenter(context);
        footer.setVersion(
                StringUtils.emptyIfNull(DqCustomerApplication.getVersionName()));

        itemHome = new NavigationDrawerItemPresenter(
                context, R.drawable.ic_drawer_home,
                R.string.navigationDrawer_home, DashboardUnsignedActivity.class);

        itemSignIn = new NavigationDrawerItemPresenter(
                context, R.drawable.ic_drawer_signin,
                R.string.navigationDrawer_signIn, null);

        itemLocations = new NavigationDrawerItemPresenter(
                context, R.drawable.ic_drawer_locations,
                R.string.navigationDrawer_locations, LocatorActivity.class);

        itemMenu = new NavigationDrawerItemPresenter(
                context, R.drawable.ic_drawer_menu,
                R.string.navigationDrawer_menu,
                MenuActivity.class);

        itemHelp = new NavigationDrawerItemPresenter(
                context, R.drawable.ic_drawer_help,
                R.string.navigationDrawer_help,
                HelpActivity.class);

        itemTour = new NavigationDrawerItemPresenter(
                context, R.drawable.ic_drawer_tour,
                R.string.navigationDrawer_retakeTour, null);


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
        sectionMenu.add(itemSignIn);
        sectionMenu.add(itemLocations);
        sectionMenu.add(itemMenu);
        sectionMenu.add(itemHelp);
        sectionMenu.add(itemTour);
        sectionMenu.add(itemTermsAndConditions);
        sectionMenu.add(itemPrivacyPolicy);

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
            if (activity.getClass() != DashboardUnsignedActivity.class) {
                activity.finish();
            }
            layout.closeDrawers();
        } else if (item == itemPrivacyPolicy) {
            TermsActivity.showPrivacyPolicy(activity);
            if (activity.getClass() != DashboardUnsignedActivity.class) {
                activity.finish();
            }
            layout.closeDrawers();
        } else if (item == itemHome && activity.getClass() != item.getActivityClass()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("extra_home_clicked", true);
            activity.setResult(Activity.RESULT_OK, resultIntent);
            activity.finish();
        } else if (item == itemSignIn) {
            signIn();
        } else if (item == itemTour) {
            layout.closeDrawers();
            retakeTour(ACTIVITY_DELAY);
        } else if (!item.getActivityClass().isInstance(activity)){
            Intent intent = new Intent(activity,
                    item.getActivityClass());
            activity.startActivity(intent);
            if (activity.getClass() != DashboardUnsignedActivity.class) {
                activity.finish();
            }
            layout.closeDrawers();
        } else {
            layout.closeDrawers();
        }
    }

    @Override
    public void setUnreadMessageNumber(int unreadMessageNumber) {
        //UNSIGNED
    }

    @Override
    public void onProfilePictureUpdated() {
        // UNSIGNED
    }

    @Override
    public void onProfileUpdated() {
        // UNSIGNED
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        getListView().setOnItemClickListener(onItemClickListener);
    }

    private void retakeTour(int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(getParentActivity(),
                        WelcomeTourActivity.class);
                startActivityForResult(intent, WelcomeTourActivity.REQUEST_TOUR);
                getParentActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            }
        }, delay);
    }

    private void signUp() {
        SubscriberFacade.checkApiLevel(new DqOperationCallback<CheckApiLevelResponse>(getContext()) {
            @Override
            protected void onResponse(CheckApiLevelResponse response) {
                if (response != null) {
                    if (response.isOk()) {
                        startRegistration();
                    } else {
                        new ErrorHandler(DrawerPresenterUnsigned.this.getContext())
                                .handle(DrawerPresenterUnsigned.this.getContext(), response);
                    }
                } else {
                    startRegistration();
                }
            }
        });
    }

    private void startRegistration() {
        Activity activity = getParentActivity();
        RegistrationActivity.registerOnly(activity);
        activity.finish();
        EventBus.fire(new Event("event_logout"));
        getParentActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    private void signIn() {
        Activity activity = getParentActivity();
        LoginActivity.show(activity);
        activity.finish();
        EventBus.fire(new Event("event_logout"));
        getParentActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Activity activity = getParentActivity();

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case WelcomeTourActivity.REQUEST_TOUR:
                switch (resultCode) {
                    case WelcomeTourActivity.RESULT_REGISTER_REQUESTED:
                        signUp();
                        break;

                    default:
                         activity.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
                        break;
                }
                break;
        }
    }
}
