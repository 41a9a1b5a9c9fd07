/*
 * Binds one Store to a row of the presenter_store_ux layout. initView fills in the distance, the
 * address and today's hours. It shows the participating row only when the store's features include
 * MobilePayment, and it marks the row with a tinted background and a heart when the store id
 * equals the saved favorite id. A tap on the row hands the store to the Delegate. Today's hours
 * come from getStoreHours, which picks the hours entry that names the current weekday, strips it
 * to digits, colons and hyphens, and lets parseHours build the display string.
 */
package com.welvotra.dairyqueen.mydq.itempresenter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.type.StoreFeature;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.StoreVisitor;
import com.dradelio.libdroid.presenter.ItemPresenter;
import com.dradelio.libdroid.tools.CollectionUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StoreItemPresenterUX extends ItemPresenter implements View.OnClickListener {

    private static final String TAG = StoreItemPresenterUX.class.getSimpleName();

    private final Store store;

    /** Delegate */
    private final Delegate delegate;

    /** Fields */
    private final boolean loggedIn;
    private final boolean isStoreOnlySelectMode;

    /**
     * The layout is handed to the superclass here. The login flag is read from UserSettings once,
     * so a later sign-in or sign-out is not seen by this presenter. delegate may be null.
     */
    public StoreItemPresenterUX(final Context context, final Store store, boolean isStoreOnlySelectMode,
                                final Delegate delegate) {
        super(context, R.layout.presenter_store_ux);
        this.store = store;
        this.delegate = delegate;
        this.loggedIn = UserSettings.isLoggedIn();
        this.isStoreOnlySelectMode = isStoreOnlySelectMode;
    }

    public Store getStore() {
        return store;
    }

    @Override
    public void initView(final View view) {

        // Views are found by tag, so the layout must carry these exact tags. findViewWithTag
        // returns null for a missing tag, and the calls below would then throw.
        TextView txtAddress = (TextView) view.findViewWithTag("txtAddress");
        TextView txtDistance = (TextView) view.findViewWithTag("txtDistance");
        TextView txtStoreHours = (TextView) view.findViewWithTag("txtStoreHours");
        ImageView imgFavHeart = (ImageView) view.findViewWithTag("imgFavHeart");
        LinearLayout lytParticipating = (LinearLayout) view.findViewWithTag("lytParticipating");

        view.setOnClickListener(this);

        txtDistance.setText(StoreVisitor.getFormattedDistance(store));
        txtAddress.setText(StoreVisitor.getStoreAddress(store));
        // When no hours entry matches today, getStoreHours gives an empty string, and the
        // open-today text is still shown with that empty value.
        txtStoreHours.setText(getString(R.string.storeLocator_openToday, getStoreHours()));

        // A null feature list counts as no features, so the row is hidden.
        if (store.getFeatures() != null && store.getFeatures().contains(StoreFeature.MobilePayment)) {
            lytParticipating.setVisibility(View.VISIBLE);
        } else {
            lytParticipating.setVisibility(View.GONE);
        }

        // Each branch sets both the background and the heart, so the row's look follows only the
        // current favorite id. INVISIBLE keeps the heart's space in the layout.
        if (isFavoriteStore()) {
            view.setBackgroundResource(R.color.bg_fav_store_item);
            imgFavHeart.setVisibility(View.VISIBLE);
        } else {
            view.setBackgroundResource(R.color.white);
            imgFavHeart.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        onStoreClicked();
    }

    /**
     * Represents the Delegate for this Item.
     */
    public interface Delegate {
        public void onStoreClicked(Store store);
    }

    /**
     * With a null delegate, a tap does nothing.
     */
    private void onStoreClicked() {
        if (delegate != null) {
            delegate.onStoreClicked(this.store);
        }
    }

    private boolean isCheckedInHere() {
        String checkedInStoreId = UserSettings.getCheckInStoreId();
        // Ids are compared as strings, so store.getId() must be non-null. No saved id means false.
        return checkedInStoreId != null && checkedInStoreId.equals(store.getId().toString());
    }

    private boolean isFavoriteStore() {
        String favStoreId = UserSettings.getFavoriteStoreId();
        // The favorite id is read from UserSettings on each call, so a change shows up on the next
        // initView.
        return favStoreId != null && favStoreId.equals(store.getId().toString());
    }

    private String getStoreHours() {
        List<String> storeHours = store.getStoreHours();
        // Locale.US gives English short names such as Mon, so matching does not follow the device
        // language. The first entry that contains the name, ignoring case, wins: for Mon
        // 10:00-22:00 the strip step leaves 10:00-22:00.
        String currentDayOfWeek = Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
        if (!CollectionUtils.isEmpty(storeHours)) {
            for (String hrs : storeHours) {
                if (hrs.toLowerCase().contains(currentDayOfWeek.toLowerCase())) {
                    return parseHours(hrs.replaceAll("[^0123456789:-]", ""));
                }
            }
        }
        // A null or empty list, or no entry naming today, gives an empty string.
        return "";
    }

    private String parseHours(String s) {
        // With a hyphen, the two parts go into the hours pattern as they are; the open time is
        // never reformatted here.
        if (s.contains("-")) {
            String[] splitHrs = s.split("-");
            return getString(R.string.storeLocator_hrsPattern, splitHrs[0], splitHrs[1]);
        } else {
            int numer = getOccurrencesNumber(s, ":");
            // Exactly three colons means the open and close times are joined by a colon:
            // 10:00:22:00 becomes 10:00-22:00, which splits into 10:00 and 22:00.
            if (numer == 3) {
                // No separator between open and close times: turn the second ':' into '-'
                char[] chars = s.toCharArray();
                int indexAt = s.indexOf(':');
               indexAt = s.indexOf(':', indexAt + 1);
                chars[indexAt] = '-';
                String[] splitHrs = new String(chars).split("-");
                try {
                    // The close time is parsed as 24-hour time and written back in 12-hour form
                    // with no AM or PM marker, so 22:00 becomes 10:00. A close of 00:00 picks the
                    // midnight pattern, with closeHrs 12:00.
                    Date date = displayFormat.parse(splitHrs[1]);
                    String closeHrs = parseFormat.format(date);
                    if (displayFormat.format(date).equals("00:00")) {
                        return getString(R.string.storeLocator_hrsPatternMidnight, splitHrs[0], closeHrs);
                    } else {
                        return getString(R.string.storeLocator_hrsPattern, splitHrs[0], closeHrs);
                    }
                } catch (Exception e) {
                    // A close time that does not parse as HH:mm gives an empty string.
                    return "";
                }
            } else {
                // Any other colon count, such as two with no hyphen, gives an empty string.
                return "";
            }
        }
    }

    /**
     * The length difference equals the count only for a one-character search string, as with the
     * ':' used here; a longer search string would count each match once per character.
     */
    private int getOccurrencesNumber(String source, String search) {
        int lengthOriginal = source.length();
        int lengthAfterReplace = source.replace(search, "").length();
        return lengthOriginal - lengthAfterReplace;
    }

    /**
     * These are instance fields, so each presenter has its own formatters, and both use the
     * default locale. HH is 24-hour time, hh is 12-hour time.
     */
    final SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm");
    final SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm");
}
