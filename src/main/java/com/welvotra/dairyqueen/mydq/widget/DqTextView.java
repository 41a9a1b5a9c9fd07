/*
 * A TextView whose two setTypeface overloads both resolve the font through FontsFactory with
 * FontType.AVENIR.
 */
package com.welvotra.dairyqueen.mydq.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.factory.FontsFactory;
import com.welvotra.dairyqueen.mydq.factory.FontsFactory.FontType;

public class DqTextView extends TextView {
    public DqTextView(Context context) {
        super(context);
    }

    public DqTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // The passed Typeface is ignored; only the style value picks the AVENIR variant.
        super.setTypeface(FontsFactory.get(getContext(), FontType.AVENIR, style));
    }

    @Override
    public void setTypeface(Typeface tf) {
        // The requested Typeface is handed to FontsFactory rather than applied as is.
        super.setTypeface(FontsFactory.get(getContext(), FontType.AVENIR, tf));
    }
}
