/*
 * Text span that gives the text the Avenir typeface matching a Typeface style constant; measuring
 * and drawing both set the same face.
 */
package com.welvotra.dairyqueen.mydq.widget;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.welvotra.dairyqueen.mydq.factory.FontsFactory;
import com.welvotra.dairyqueen.mydq.factory.FontsFactory.FontType;
import com.dradelio.libdroid.core.AppContextHolder;

/**
 * Span that sets the Avenir face for a Typeface style (e.g. BOLD_ITALIC gives Avenir Heavy).
 */
public class AvenirStyleSpan extends MetricAffectingSpan {

    private final int style;

    public AvenirStyleSpan(int style) {
        this.style = style;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Drawing reuses the measuring path, so the drawn glyphs match the measured widths.
        updateMeasureState(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // A span has no context of its own, so the application context is used to load the font.
        paint.setTypeface(FontsFactory.get(AppContextHolder.getAppContext(), FontType.AVENIR, style));
    }
}
