/*
 * A Button whose typeface comes from FontsFactory with FontType.PLUTO through both setTypeface
 * overloads; the constructors only delegate to Button.
 */
package com.welvotra.dairyqueen.mydq.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.welvotra.dairyqueen.mydq.factory.FontsFactory;
import com.welvotra.dairyqueen.mydq.factory.FontsFactory.FontType;

public class PlutoButton extends Button {
    public PlutoButton(Context context) {
        super(context);
    }

    public PlutoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlutoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // The tf argument is discarded and only the style, such as Typeface.BOLD, goes to
        // FontsFactory, so the family stays PLUTO.
        super.setTypeface(FontsFactory.get(getContext(), FontType.PLUTO, style));
    }

    @Override
    public void setTypeface(Typeface tf) {
        // The requested Typeface is passed to FontsFactory with FontType.PLUTO instead of being
        // applied directly.
        super.setTypeface(FontsFactory.get(getContext(), FontType.PLUTO, tf));
    }	
}
