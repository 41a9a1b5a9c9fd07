/*
 * Fills a store details page with the store's name, address, distance, weekly hours, feature
 * badges, a static map with a pin, and favorite, call, directions and check-in actions. The
 * constructor attaches click listeners, subscribes to check-in and check-out events and then calls
 * setupUI, which fills every view once. Later changes arrive through onClick, the favorite request
 * callback and handle, which re-run the check-in button and marker logic. setupFeatures fills
 * featureLayouts and labels, and the collapse/expand animation and the expanded-width measurement
 * read both lists. aboutToLeave removes the event subscription taken in the constructor.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.locator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.animation.WidthAnimation;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.type.StoreFeature;
import com.welvotra.dairyqueen.mydq.monitor.LocationMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.presenter.StoreDayHoursPresenterUX;
import com.welvotra.dairyqueen.mydq.response.PreferencesResponse;
import com.welvotra.dairyqueen.mydq.tools.LocationTools;
import com.welvotra.dairyqueen.mydq.tools.PreferencesUpdater;
import com.welvotra.dairyqueen.mydq.tools.StaticMapView;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.StoreVisitor;
import com.welvotra.dairyqueen.mydq.widget.DqTextView;
import com.dradelio.libdroid.animation.listener.AnimationEndListener;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.DpVisitor;
import com.dradelio.libdroid.tools.StringUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoreDetailsPagePresenterUX extends PagePresenter implements View.OnClickListener, EventHandler {
    private static final String TAG = StoreDetailsPagePresenterUX.class.getSimpleName();
    /**
     * Directions are built as this base plus "/originLat,originLng/storeLat,storeLng", for example
     * ".../dir/44.9,-93.2/45.0,-93.3".
     */
    private static final String MAPS_DIRECTIONS_BASE_URL = "https://www.google.com/maps/dir";
    /**
     * Length in milliseconds of each feature badge width animation.
     */
    private static final int ANIMATION_DURATION = 500;
    /**
     * Zoom level passed to StaticMapView for the map image.
     */
    private static final int DEFAULT_ZOOM = 15;

    /**
     * parseHours uses this format to read the close time as 24-hour text and to check it for
     * "00:00". It also checks the name.
     */
    final SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm");
    /**
     * parseHours uses this format to write the parsed close time back out in 12-hour form.
     */
    final SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm");

    @UiField
    private TextView txtName;
    @UiField
    private TextView txtAddress;
    @UiField
    private TextView txtDistance;
    @UiField
    private TextView txtFav;
    @UiField
    private FrameLayout frmCheckIn;
    @UiField
    private ImageView imgCheckIn;
    @UiField
    private ImageView imgFav;
    @UiField
    private TextView txtCheckIn;
    @UiField
    private TextView txtNotParticipatingStore;
    @UiField
    private LinearLayout lytMyDQ;
    @UiField
    private LinearLayout lytDriveThrough;
    @UiField
    private LinearLayout lytOutdoor;
    @UiField
    private LinearLayout lytPlayground;
    @UiField
    private LinearLayout lytBreakfast;
    @UiField
    private DqTextView txtMyDQ;
    @UiField
    private DqTextView txtDriveThrough;
    @UiField
    private DqTextView txtOutdoor;
    @UiField
    private DqTextView txtPlayground;
    @UiField
    private DqTextView txtBreakfast;
    @UiField
    private ImageView imgMap;
    @UiField
    private ImageView imgMarker;
    @UiField
    private LinearLayout lytFavorite;
    @UiField
    private LinearLayout lytCall;
    @UiField
    private LinearLayout lytDirection;
    @UiField
    private LinearLayout lytFeatures;
    @UiField
    private TextView txtHidden;
    @UiField
    private LinearLayout lytDaysHours;
    @UiField
    private ScrollView scrParent;
    @UiField
    private TextView txtCompanyCode;
    @UiField
    private TextView txtDaysHoursHeader;

    /**
     * Store coordinates compared with the user's last known location to decide whether check-in is
     * in range.
     */
    private final LatLng storeLatLng;
    private final Context ctx;
    private final Store store;
    /**
     * Set once in the constructor and true only when the store's feature list contains
     * MobilePayment. It decides which marker is shown and whether the check-in button can appear
     * at all.
     */
    private final boolean isParticipatingStore;
    /**
     * Label views in the same order as featureLayouts. setupFeatures appends to both together.
     */
    private final List<DqTextView> labels = new ArrayList<DqTextView>();
    private final List<LinearLayout> featureLayouts = new ArrayList<LinearLayout>();
    /**
     * The badges start collapsed, which is why setupUI hides the labels at the end of setup.
     * onFeaturesClicked flips this on each tap.
     */
    private boolean isFeaturesCollapsed = true;
    /**
     * Expanded badge width, computed once in setupUI from the widest label text.
     */
    private int maxFeatureWidth = 0;
    /**
     * Collapsed badge width, which is the width of the breakfast icon drawable. The code assumes
     * every badge icon shares this width.
     */
    private final int defaultFeatureWidth;

    public StoreDetailsPagePresenterUX(Context context, Store store) {
        super(context, R.layout.page_store_details_ux);

        ctx = context;
        this.store = store;
        storeLatLng = new LatLng(store.getLatitude(), store.getLongitude());

        // A null feature list counts as a non-participating store.
        isParticipatingStore = store.getFeatures() != null && store.getFeatures().contains(StoreFeature.MobilePayment);

        lytDirection.setOnClickListener(this);
        lytCall.setOnClickListener(this);
        lytFavorite.setOnClickListener(this);
        lytFeatures.setOnClickListener(this);
        // updateCheckInButtonState may later remove or restore this listener, depending on the
        // check-in state.
        frmCheckIn.setOnClickListener(this);

        //Collapsed feature width, taken from the feature icon size.
        defaultFeatureWidth = getResources().getDrawable(R.drawable.ic_store_breakfast).getIntrinsicWidth();

        // Both subscriptions are removed together in aboutToLeave. handle reacts to them by
        // refreshing the button and the marker.
        EventBus.registerEventHandler("event_checked_in", this);
        EventBus.registerEventHandler("event_checked_out", this);

        setupUI();
    }

    /**
     * The order matters here. setupFeatures must fill labels before hideFeaturesLabels and
     * getMaxFeatureWidth iterate them. The width is measured from paint text bounds, so hiding the
     * labels first does not affect it.
     */
    private void setupUI() {
        final String distance = StoreVisitor.getFormattedDistance(store);
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.OPENED_LOCATION_DETAILS_PAGE)
                .addProperty(AnalyticsTypes.EventProperty.OPENED_LOCATION_DETAILS_PAGE_LOCATION_ID, store.getId())
                .addProperty(AnalyticsTypes.EventProperty.OPENED_LOCATION_DETAILS_PAGE_COMPANY_CODE, store.getCompanyCode())
                .send();
        txtName.setText(store.getName());
        displayStoreHours(store);
        txtAddress.setText(StoreVisitor.getStoreAddress(store));
        txtDistance.setText(distance);
        setFavStoreTab();
        if (store.getFeatures() != null) {
            setupFeatures(store.getFeatures());
        }
        updateCheckInButtonState();
        hideFeaturesLabels();

        maxFeatureWidth = getMaxFeatureWidth();
        setupMarker();
        // The map view has no size until layout. This listener waits for a pass with a nonzero
        // width, loads the static map at exactly that pixel size and then removes itself. Passes
        // that report width 0 leave the listener in place for the next one.
        imgMap.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                final LatLng center = new LatLng(store.getLatitude(), store.getLongitude());
                final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imgMap.getLayoutParams();
                final int width = imgMap.getWidth();
                final int height = imgMap.getHeight();
                if (width > 0) {
                    // Writes the measured size into the layout params before loading, so the view
                    // keeps the size the image was requested at.
                    lp.width = width;
                    lp.height = height;
                    imgMap.setLayoutParams(lp);
                    StaticMapView.load(imgMap, center, DEFAULT_ZOOM, width, height);
                    // removeOnGlobalLayoutListener exists only from API 16. Older devices have
                    // only the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT < 16) {
                        imgMap.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        imgMap.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });

        txtCompanyCode.setText(StringUtils.emptyIfNull(store.getCompanyCode()));
    }

    /**
     * The header and the hours list are hidden only when the store has no hours list at all. If
     * any of the seven days fails to parse, no rows are added, but both views stay visible.
     */
    private void displayStoreHours(final Store store) {
        if (store.getStoreHours() != null && !store.getStoreHours().isEmpty()) {
            // These arrays are 1-based in the Calendar order, so Sunday is at 1 and Saturday is at
            // 7. Names follow the default locale.
            final String[] weekDaysShort = DateFormatSymbols.getInstance().getShortWeekdays();
            final String[] weekDays = DateFormatSymbols.getInstance().getWeekdays();
            final String[] parsedStoreHours = new String[7];

            boolean allParsed = true;
            for (final String dayHours : store.getStoreHours()) {
                // Each entry goes to the first weekday whose short name it contains, checked from
                // Sunday onward. A later entry for the same day overwrites an earlier one.
                for (int i = 1; i < 8; i++) {
                    if (dayHours.contains(weekDaysShort[i])) {
                        // Converts to a Monday-first index. Sunday (i=1) maps to 6, Monday (i=2)
                        // to 0 and Saturday (i=7) to 5.
                        final int index = i == 1 ? 6 : i - 2;
                        // Strips everything except digits, colons and dashes before parsing. For
                        // example, "Mon 10:30 AM - 10:00 PM" becomes "10:30-10:00".
                        parsedStoreHours[index] = parseHours(dayHours.replaceAll("[^0123456789:-]", ""));
                        break;
                    }
                }
            }

            // All seven slots must be non-empty, otherwise nothing is shown.
            for (int i = 0; i < 7; i++) {
                allParsed = allParsed && !StringUtils.isEmpty(parsedStoreHours[i]);
            }

            if (allParsed) {
                for (int i = 0; i < 7; i++) {
                    // Reverses the mapping above to pick the full day name. i=6 gives Sunday (1)
                    // and i=0 gives Monday (2), so rows run Monday to Sunday.
                    final int weekDayIndex = i == 6 ? 1 : i + 2;
                    lytDaysHours.addView(new StoreDayHoursPresenterUX(ctx, weekDays[weekDayIndex], parsedStoreHours[i]).getView());
                }
            }
        } else {
            txtDaysHoursHeader.setVisibility(View.GONE);
            lytDaysHours.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the filled heart and accent color when the stored favorite id matches this store, and
     * the outline heart and grey otherwise. It is called again after a successful favorite update.
     */
    private void setFavStoreTab() {
        if (isFavoriteStore()) {
            imgFav.setImageResource(R.drawable.ic_heart);
            txtFav.setTextColor(getContext().getResources().getColor(R.color.dq_spoon_button_stroke));
        } else {
            imgFav.setImageResource(R.drawable.ic_heart_off);
            txtFav.setTextColor(getContext().getResources().getColor(R.color.extra_light_grey));
        }
    }

    /**
     * Picks the pin in priority order. A non-participating store always gets the "non" pin.
     * Otherwise the checked-in pin beats the favorite pin, which beats the plain pin.
     */
    private void setupMarker() {
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imgMarker.getLayoutParams();
        int iconId;
        if (isParticipatingStore) {
            if (isCheckedInHere()) {
                iconId = R.drawable.ic_map_pin_checked;
            } else {
                if (isFavoriteStore()) {
                    iconId = R.drawable.ic_map_pin_fav;
                } else {
                    iconId = R.drawable.ic_map_pin;
                }
            }
        } else {
            iconId = R.drawable.ic_map_pin_non;
        }
        imgMarker.setImageResource(iconId);
        // The margin is computed from the drawable just set, which raises the pin by half its
        // intrinsic height.
        lp.bottomMargin = imgMarker.getDrawable().getIntrinsicHeight()/2;
        imgMarker.setLayoutParams(lp);
    }

    @Override
    public void onClick(final View v) {
        // Dispatches by view identity. Only views given this listener in the constructor or
        // updateCheckInButtonState reach here.
        if (v == lytCall) {
            onCallClicked();
        } else if (v == lytDirection) {
            onGetDirectionsClicked();
        } else if (v == lytFavorite) {
            onFavoriteClicked();
        } else if (v == lytFeatures) {
            onFeaturesClicked();
        } else if (v == frmCheckIn) {
            onCheckInClicked();
        }
    }

    /**
     * Four states, checked in priority order. If checked in here, the button shows the welcome
     * look and has no listener. If in range and eligible, the button is active. If logged in but
     * not eligible, a participating store shows the button disabled, while a non-participating
     * store hides it and shows the not-participating text. If logged out, both are hidden.
     */
    private void updateCheckInButtonState() {
        if (isCheckedInHere()) {
            txtNotParticipatingStore.setVisibility(View.GONE);
            frmCheckIn.setBackgroundResource(R.drawable.btn_checkedin);
            txtCheckIn.setText(R.string.dashboardActivity_btnWelcome);
            imgCheckIn.setImageResource(R.drawable.btn_home_checkedin);
            frmCheckIn.setOnClickListener(null);
            frmCheckIn.setVisibility(View.VISIBLE);
            frmCheckIn.setEnabled(true);
        } else if (isCheckInEnabled()) {
            txtNotParticipatingStore.setVisibility(View.GONE);
            frmCheckIn.setBackgroundResource(R.drawable.btn_checkin);
            txtCheckIn.setText(R.string.dashboardActivity_btnCheckIn);
            imgCheckIn.setImageResource(R.drawable.btn_home_checkin);
            frmCheckIn.setOnClickListener(this);
            frmCheckIn.setVisibility(View.VISIBLE);
            frmCheckIn.setEnabled(true);
        } else if (isLoggedIn()) {
            if (isParticipatingStore) {
                frmCheckIn.setBackgroundResource(R.drawable.btn_checkin);
                txtCheckIn.setText(R.string.dashboardActivity_btnCheckIn);
                imgCheckIn.setImageResource(R.drawable.btn_home_checkin);
                frmCheckIn.setOnClickListener(null);
                frmCheckIn.setVisibility(View.VISIBLE);
                frmCheckIn.setEnabled(false);
                txtNotParticipatingStore.setVisibility(View.GONE);
            } else {
                frmCheckIn.setVisibility(View.GONE);
                txtNotParticipatingStore.setVisibility(View.VISIBLE);
            }
        } else {
            txtNotParticipatingStore.setVisibility(View.GONE);
            frmCheckIn.setVisibility(View.GONE);
            frmCheckIn.setOnClickListener(null);
            frmCheckIn.setEnabled(false);
        }
    }

    private boolean isLoggedIn() {
        // Both the logged-in flag and a stored user object are required.
        return UserSettings.isLoggedIn() && UserSettings.getUser() != null;
    }

    private boolean isCheckInEnabled() {
        final double distanceMeters = getDistanceInMeters(storeLatLng);
        // In range means more than 0 and at most 2000 meters. With no last known location the
        // distance is -1, so check-in stays off. An exact 0 distance also fails.
        final boolean isInRadius = distanceMeters > 0d && distanceMeters <= 2000d;
        return isInRadius && isParticipatingStore && isLoggedIn();
    }

    /**
     * Skips the call when already checked in here. Removing the listener blocks repeated taps. The
     * button is only refreshed when a check-in or check-out event reaches handle.
     */
    private void onCheckInClicked() {
        final LocationMonitor locationMonitor = ServicesHolder.getLocationMonitor();
        if (locationMonitor != null && !isCheckedInHere()) {
            locationMonitor.manualCheckIn2000m(store);
            frmCheckIn.setOnClickListener(null);
        }
    }

    private void onFavoriteClicked() {
        // Tapping when this store is already the favorite does nothing, because there is no
        // un-favorite path here.
        if (isFavoriteStore()) return;
        // Disabled while the request is pending. It is re-enabled in onResponse whether or not the
        // response is ok.
        lytFavorite.setEnabled(false);
        PreferencesUpdater.create(UserSettings.getToken()).setFavoriteStoreId(store.getId())
                .update(new DqOperationCallback<PreferencesResponse>() {
            @Override
            protected void onResponse(final PreferencesResponse response) {
                if (response.isOk()) {
                    // On success the favorite is saved locally both as an object and as a string
                    // id. isFavoriteStore reads that id, so setFavStoreTab and setupMarker then
                    // show the favorite state.
                    UserSettings.setFavoriteStore(store);
                    UserSettings.setFavoriteStoreId(store.getId().toString());
                    EventBus.fire("event_favorite_store_updated");
                    setFavStoreTab();
                    setupMarker();
                }
                lytFavorite.setEnabled(true);
            }
        });
    }

    private void onCallClicked() {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + store.getPhoneNumber()));
        startActivity(intent);
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CALLED_LOCATION)
                .addProperty(AnalyticsTypes.EventProperty.CALLED_LOCATION_LOCATION_ID, store.getId())
                .addProperty(AnalyticsTypes.EventProperty.CALLED_LOCATION_COMPANY_CODE, store.getCompanyCode())
                .send();
    }

    private void onGetDirectionsClicked() {
        final StringBuilder uri = new StringBuilder(MAPS_DIRECTIONS_BASE_URL);
        final Location location = LocationTools.getLastKnownLocation(getContext());
        // Without a last known location the tap does nothing, and no analytics event is sent.
        if (location != null) {
            uri.append("/").append(location.getLatitude()).append(",").append(location.getLongitude()).append("/").append(store.getLatitude()).append(",").append(store.getLongitude());
            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
            AnalyticsUtils.createEvent(AnalyticsTypes.EventType.OPENED_DIRECTIONS_TO_LOCATION)
                    .addProperty(AnalyticsTypes.EventProperty.OPENED_DIRECTIONS_TO_LOCATION_LOCATION_ID, store.getId())
                    .addProperty(AnalyticsTypes.EventProperty.OPENED_DIRECTIONS_TO_LOCATION_COMPANY_CODE, store.getCompanyCode())
                    .send();
            getContext().startActivity(i);
        }
    }

    private void onFeaturesClicked() {
        // collapse is true when the badges are currently expanded. The flag is flipped before the
        // animations start, so a quick second tap reverses direction.
        final boolean collapse = !isFeaturesCollapsed ? true : false;
        isFeaturesCollapsed = !isFeaturesCollapsed;

        if (featureLayouts.size() > 0) {
            for (int i = 0; i < featureLayouts.size(); i++) {
                // The first layout triggers the label hide when collapsing. The last layout's
                // animation end shows the labels when expanding.
                startFeatureAnimation(featureLayouts.get(i), collapse, i == featureLayouts.size() - 1, i == 0);
            }
        }
    }

    /**
     * Labels disappear before a collapse starts but reappear only after the last expand animation
     * ends, so text never sits in a badge that is still narrow. Any running animation on the view
     * is cancelled first, so the new target width wins.
     */
    private void startFeatureAnimation(final View view, final boolean collapse, final boolean isLastView, final boolean isFirstView) {
        final Animation oldAnimation = view.getAnimation();
        final WidthAnimation newAnimation = new WidthAnimation();
        newAnimation.setInterpolator(new AnticipateOvershootInterpolator());

        if (isFirstView && collapse) {
            hideFeaturesLabels();
        }

        if (isLastView) {
            newAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    if (!collapse) {
                        showFeaturesLabels();
                    }
                }
            });
        }

        if (oldAnimation != null) {
            oldAnimation.cancel();
        }
        newAnimation.setDuration(ANIMATION_DURATION);
        newAnimation.animate(view, collapse ? defaultFeatureWidth : maxFeatureWidth);
    }

    private void setupFeatures(final List<StoreFeature> storeFeatures) {
        // Walks the enum's declaration order, so badge order follows StoreFeature regardless of
        // the order of the store's list. Duplicate entries in the store's list add a badge only
        // once, and features outside these five are ignored.
        final List<StoreFeature> orderedFeatures = Arrays.asList(StoreFeature.values());
        if (storeFeatures != null) {
            for (final StoreFeature feature : orderedFeatures) {
                if (storeFeatures.contains(feature)) {
                    if (feature == StoreFeature.DriveThru) {
                        featureLayouts.add(lytDriveThrough);
                        lytDriveThrough.setVisibility(View.VISIBLE);
                        labels.add(txtDriveThrough);
                    } else if (feature == StoreFeature.MobilePayment) {
                        featureLayouts.add(lytMyDQ);
                        lytMyDQ.setVisibility(View.VISIBLE);
                        labels.add(txtMyDQ);
                    } else if (feature == StoreFeature.OutdoorSeating) {
                        featureLayouts.add(lytOutdoor);
                        lytOutdoor.setVisibility(View.VISIBLE);
                        labels.add(txtOutdoor);
                    } else if (feature == StoreFeature.Playground) {
                        featureLayouts.add(lytPlayground);
                        lytPlayground.setVisibility(View.VISIBLE);
                        labels.add(txtPlayground);
                    } else if (feature == StoreFeature.Breakfast) {
                        featureLayouts.add(lytBreakfast);
                        lytBreakfast.setVisibility(View.VISIBLE);
                        labels.add(txtBreakfast);
                    }
                }
            }
        }
    }

    /**
     * Returns the straight-line distance in meters, or -1 when no last known location exists.
     * isCheckInEnabled relies on that sentinel failing its greater-than-zero test.
     */
    private double getDistanceInMeters(final LatLng latLng) {
        final Location userLocation = LocationTools.getLastKnownLocation(getContext());
        final Location storeLocation = new Location("");
        storeLocation.setLatitude(latLng.latitude);
        storeLocation.setLongitude(latLng.longitude);
        return userLocation != null ? storeLocation.distanceTo(userLocation) : -1d;
    }

    private void hideFeaturesLabels() {
        // The collapsed state uses a 16dp bottom margin under the feature row. showFeaturesLabels
        // switches it to 3dp.
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lytFeatures.getLayoutParams();
        lp.setMargins(0, 0, 0, DpVisitor.toPixels(16));
        for (final DqTextView view : labels) {
            view.setVisibility(View.GONE);
        }
        lytFeatures.setLayoutParams(lp);
    }

    private void showFeaturesLabels() {
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lytFeatures.getLayoutParams();
        lp.setMargins(0, 0, 0, DpVisitor.toPixels(3));
        lytFeatures.setLayoutParams(lp);
        for (final DqTextView view : labels) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the widest label's text-bound width in pixels plus 4dp. With no labels the result is
     * just 4dp. It measures the text with each label's paint, so the result does not depend on
     * whether the label is visible.
     */
    private int getMaxFeatureWidth() {
        int result = 0;
        for (final DqTextView label : labels) {
            final Rect bounds = new Rect();
            final Paint textPaint = label.getPaint();
            textPaint.getTextBounds(label.getText().toString(), 0, label.getText().length(), bounds);
            result = Math.max(result, bounds.right - bounds.left);
        }
        result += DpVisitor.toPixels(4);
        return result;
    }

    private boolean isCheckedInHere() {
        final String checkedInStoreId = UserSettings.getCheckInStoreId();
        // Compares ids as strings, since settings store the id as text.
        return checkedInStoreId != null && checkedInStoreId.equals(store.getId().toString());
    }

    @Override
    public void aboutToLeave() {
        // Unsubscribes from both events registered in the constructor before the base class
        // handles leaving.
        EventBus.unregisterEventHandler(this);
        super.aboutToLeave();
    }

    @Override
    public void handle(final Event event) {
        // Both events change the check-in state, so the button and the marker are recomputed.
        if (event.is("event_checked_in") || event.is("event_checked_out")) {
            updateCheckInButtonState();
            setupMarker();
        }
    }

    private boolean isFavoriteStore() {
        final String favStoreId = UserSettings.getFavoriteStoreId();
        return (favStoreId != null && favStoreId.equals(store.getId().toString()));
    }

    /**
     * Handles two shapes. With a dash, "10:30-22:00" is split and formatted as open "10:30" and
     * close "22:00" unchanged. With no dash and exactly three colons, as in "10:30:22:00", the
     * second colon becomes a dash, giving open "10:30" and close "22:00". The close is then
     * rewritten as "10:00", and a close of "00:00" becomes "12:00" with the midnight pattern. Any
     * other input, or a parse failure, returns the text unchanged.
     */
    private String parseHours(final String hours) {
        String result = hours;
        if (hours.contains("-")) {
            final String[] splitHrs = hours.split("-");
            result = getString(R.string.storeLocator_hrsPattern, splitHrs[0], splitHrs[1]);
        } else {
            if (getOccurrencesNumber(hours, ":") == 3) {
                final char[] chars = hours.toCharArray();
                int indexAt = hours.indexOf(':');
                indexAt = hours.indexOf(':', indexAt + 1);
                chars[indexAt] = '-';

                final String[] splitHrs = new String(chars).split("-");
                try {
                    // Reads the close time as 24-hour and writes it as 12-hour, e.g. "22:00" ->
                    // "10:00". A close time of "00:00" in 24-hour form gets the midnight pattern.
                    final String closeHrs = parseFormat.format(displayFormat.parse(splitHrs[1]));
                    if (displayFormat.format(displayFormat.parse(splitHrs[1])).equals("00:00")) {
                        result = getString(R.string.storeLocator_hrsPatternMidnight, splitHrs[0], closeHrs);
                    } else {
                        result = getString(R.string.storeLocator_hrsPattern, splitHrs[0], closeHrs);
                    }
                } catch (final Exception e) {
                    //Ignore
                }
            }
        }
        return result;
    }

    private int getOccurrencesNumber(final String source, final String occurrence) {
        // Counts matches by the length lost when they are removed. This equals the count only for
        // a one-character occurrence. For example, "10:30:22:00" has length 11, which drops to 8
        // without colons, giving 3.
        return source.length() - source.replace(occurrence, "").length();
    }
}
