/*
 * A TextView whose setTypeface overloads both resolve the font through FontsFactory with
 * FontType.PLUTO.
 */
package com.welvotra.dairyqueen.mydq.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.factory.FontsFactory;
import com.welvotra.dairyqueen.mydq.factory.FontsFactory.FontType;

public class PlutoTextView extends TextView {
    public PlutoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlutoTextView(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // The passed Typeface is ignored; only the style value selects the PLUTO variant.
        super.setTypeface(FontsFactory.get(getContext(), FontType.PLUTO, style));
    }

    @Override
    public void setTypeface(Typeface tf) {
        // The requested Typeface is handed to FontsFactory rather than applied as is.
        super.setTypeface(FontsFactory.get(getContext(), FontType.PLUTO, tf));
    }
}
