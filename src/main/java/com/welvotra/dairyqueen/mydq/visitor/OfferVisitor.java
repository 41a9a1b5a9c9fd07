/*
 * Turns Offer fields into display values. Header, title and description are rendered from HTML and
 * reduced to trimmed plain text. The end date is parsed from the server pattern and reformatted
 * for display. Coupon banner views get a height that keeps the loading drawable's aspect ratio at
 * near screen width. That height is computed on the first sizing call and cached in a static field
 * that every later call reuses.
 */
package com.welvotra.dairyqueen.mydq.visitor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.tools.DrawableTools;
import com.dradelio.libdroid.tools.DpVisitor;
import com.dradelio.libdroid.tools.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper class for offer-related queries.
 *
 */
public class OfferVisitor {
    /**
     * Server end dates use a two-digit year and a 12-hour clock with an AM/PM marker, parsed in
     * the device's default locale and time zone.
     */
    private final static SimpleDateFormat RESPONSE_DATE_FORMAT = new SimpleDateFormat("MM-dd-yy hh:mm:ss aa");
    private final static SimpleDateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * Null until setCouponImageSize first runs; after that it is fixed for the life of the
     * process.
     */
    private static Integer couponImageHeight = null;

    /**
     * Null offer or empty field gives null, and htmlToString can also give null, so callers must
     * handle null from all three getters.
     */
    public static String getHeader(Offer offer) {
        return (offer != null) && StringUtils.isEmpty(offer.getOfferHeader()) == false
                ? htmlToString(offer.getOfferHeader())
                : null;
    }

    public static String getOfferTitle(Offer offer) {
        return (offer != null) && StringUtils.isEmpty(offer.getOfferTitle()) == false
                ? htmlToString(offer.getOfferTitle())
                : null;
    }

    public static String getDescription(Offer offer) {
        return (offer != null) && StringUtils.isEmpty(offer.getDescription()) == false
                ? htmlToString(offer.getDescription())
                : null;
    }

    /**
     * Html.fromHtml renders the markup, and toString drops the styling spans. Text that is blank
     * after trimming becomes null, so the result is either non-blank trimmed text or null.
     */
    private static String htmlToString(String value) {
        if (!StringUtils.isEmpty(value)) {
            Spanned spanned = Html.fromHtml(value);
            if (spanned != null) {
                value = spanned.toString();
                if (!StringUtils.isBlank(value.trim())) {
                    return value.trim();
                }
            }
        }
        return null;
    }

    public static Date getExpirationDate(Offer offer) {
        Date expirationDate = null;

        if ((offer != null) && (StringUtils.isEmpty(offer.getOfferEnd()) == false)) {
            try {
                // Any parse failure is swallowed, so a malformed end date looks the same to
                // callers as a missing one: null.
                expirationDate = RESPONSE_DATE_FORMAT.parse(offer.getOfferEnd());
            }
            catch (Exception e) {

            }
        }

        return expirationDate;
    }

    public static String formatExpirationDate(Date expirationDate) {
        // Null becomes an empty string, so the result can go straight into a text view.
        return expirationDate != null ? DISPLAY_DATE_FORMAT.format(expirationDate) : "";
    }

    private static int getCouponImageHeight(Context context, int widthSubtraction) {
        Drawable drawable = DrawableTools.getDrawable(context, R.drawable.img_coupon_loading_large);
        int subtraction = DpVisitor.toPixels(widthSubtraction);
        int originalWidth = drawable.getIntrinsicWidth();
        int originalHeight = drawable.getIntrinsicHeight();
        int newWidth = context.getResources().getDisplayMetrics().widthPixels - subtraction;
        // The height scales by the drawable's height-to-width ratio. For a 600x300 drawable, a
        // 1080 px screen and a subtraction of 40 px, the width is 1040 and the height is
        // 1040*0.5=520. The float cast stops integer division from truncating the ratio to 0.
        return (int) (newWidth * (originalHeight / ((float) originalWidth)));
    }

    public static void setCouponImageSize(View imgCouponBanner, int widthSubtraction) {
        ViewGroup.LayoutParams layoutParams = imgCouponBanner.getLayoutParams();
        // Only the first call's widthSubtraction is used; later calls keep the cached height even
        // if they pass a different subtraction.
        if (couponImageHeight == null) {
            couponImageHeight = getCouponImageHeight(imgCouponBanner.getContext(), widthSubtraction);
        }
        // The view must already have layout params, since the height is written into them
        // directly.
        layoutParams.height = couponImageHeight;
        imgCouponBanner.setLayoutParams(layoutParams);
    }
}
