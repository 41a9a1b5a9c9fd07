/*
 * A ToggleButton whose typeface comes from FontsFactory with FontType.PLUTO through both
 * setTypeface overloads; the constructors only delegate to ToggleButton.
 */
package com.welvotra.dairyqueen.mydq.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.welvotra.dairyqueen.mydq.factory.FontsFactory;
import com.welvotra.dairyqueen.mydq.factory.FontsFactory.FontType;

public class PlutoToggleButton extends ToggleButton {
    public PlutoToggleButton(Context context) {
        super(context);
    }

    public PlutoToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlutoToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // The tf argument is discarded and only the style, such as Typeface.BOLD, reaches
        // FontsFactory, so the family cannot change.
        super.setTypeface(FontsFactory.get(getContext(), FontType.PLUTO, style));
    }

    @Override
    public void setTypeface(Typeface tf) {
        // The requested Typeface is passed to FontsFactory with FontType.PLUTO instead of being
        // applied directly.
        super.setTypeface(FontsFactory.get(getContext(), FontType.PLUTO, tf));
    }
}
