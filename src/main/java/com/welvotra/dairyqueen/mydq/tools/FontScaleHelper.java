/*
 * Shrinks TextView font sizes on screens narrower than a 360dp reference width. A static
 * initializer computes one factor from the display metrics when the class loads. Each
 * setScaledTextSize call converts the view's current pixel size back to sp and multiplies it by
 * that factor and an optional extra factor. It then tags the view so that later calls leave it
 * unchanged.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.core.AppContextHolder;

public class FontScaleHelper {

	private static final String TAG = FontScaleHelper.class.getSimpleName();

	// Reference screen width in dp; narrower screens get smaller fonts
	private static final float ORIGINAL_WIDTH_IN_DP = 360.0f;

	private static final float MIN_SCALE_FACTOR = 0.6f;
	private static final float MAX_SCALE_FACTOR = 0.999f;
	private static final float NO_SCALE_FACTOR = 1.0f;

	/**
	 * Taken from the display metrics and used to convert getTextSize pixels back into sp.
	 */
	private static float scaledDensity;
	// A coefficient used to scale font sizes down
	private static float fontScaleFactor = NO_SCALE_FACTOR;

	// Calculate scaled pixel value for the given font size
	private static float getScaledFontSizeSp(final float fontSize, final float additionalFontScaleFactor) {
		// Example: 42px at scaledDensity 3 is 14sp; with a factor of 0.9 and an extra factor of
		// 1.0, the result is 12.6sp.
		return (((fontSize / scaledDensity)) * fontScaleFactor * additionalFontScaleFactor);
	}

	public static void setScaledTextSize(final TextView... views) {
		setScaledTextSize(NO_SCALE_FACTOR, views);
	}

	public static void setScaledTextSize(final float additionalFontScaleFactor, final TextView... views) {
		for (TextView view : views) {
			setScaledTextSize(view, additionalFontScaleFactor);
		}
	}

	public static void setScaledTextSize(final TextView view) {
		setScaledTextSize(view, NO_SCALE_FACTOR);
	}

	public static void setScaledTextSize(final TextView view, final float additionalFontScaleFactor) {
		// The tag is set even when no scaling happens. So on screens at or above the reference
		// width, the extra factor is never applied, and later calls skip the view while the tag
		// stays true.
		final Boolean isFontSizeScaled = (Boolean) view.getTag(R.id.fontSizeScaled);
		if (isFontSizeScaled == null || !isFontSizeScaled.booleanValue()) {
			if (isScaled()) {
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						getScaledFontSizeSp(view.getTextSize(), additionalFontScaleFactor));
			}
			view.setTag(R.id.fontSizeScaled, Boolean.valueOf(true));
		}
	}

	private static boolean isScaled() {
		return (fontScaleFactor != 1);
	}

	// static constructor
	static {
		initialize();
	}

	private static void initialize() {
		final Resources r = AppContextHolder.getAppContext().getResources();
		final DisplayMetrics metrics = r.getDisplayMetrics();
		final int widthInPx = metrics.widthPixels;
		final float widthInDp = widthInPx / metrics.density;
		final float coeff = widthInDp / ORIGINAL_WIDTH_IN_DP;
		scaledDensity = metrics.scaledDensity;
		// Example: a 320dp screen gives 320/360≈0.889, which is used as is. A 200dp screen gives
		// 0.556, which is clamped to 0.6. A coefficient of 0.999 or more means no scaling.
		if (coeff >= MAX_SCALE_FACTOR) {
			fontScaleFactor = NO_SCALE_FACTOR;
		} else if (coeff <= MIN_SCALE_FACTOR) {
			fontScaleFactor = MIN_SCALE_FACTOR;
		} else {
			fontScaleFactor = coeff;
		}
	}
}
