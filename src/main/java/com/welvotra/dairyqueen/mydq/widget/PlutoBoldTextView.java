/*
 * A TextView that sets a FontType.PLUTO typeface in Typeface.BOLD style from FontsFactory when it
 * is built.
 */
package com.welvotra.dairyqueen.mydq.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.factory.FontsFactory;
import com.welvotra.dairyqueen.mydq.factory.FontsFactory.FontType;

public class PlutoBoldTextView extends TextView {

    public PlutoBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setTypeface is not overridden here, so a later setTypeface call replaces this font.
        setTypeface(FontsFactory.get(context, FontType.PLUTO, Typeface.BOLD));
    }

    public PlutoBoldTextView(Context context) {
        super(context);
        setTypeface(FontsFactory.get(context, FontType.PLUTO, Typeface.BOLD));
    }

}
