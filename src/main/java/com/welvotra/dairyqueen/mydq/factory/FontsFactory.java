/*
 * Maps a font family and an Android Typeface style to one of eight bundled font files, loaded from
 * the app's assets. Both get methods resolve the style to a concrete face and then read it through
 * a static cache shared by all callers, so later calls reuse an already loaded typeface. A style
 * with no match in the Pluto family yields null, while Avenir falls back to its roman face.
 */
package com.welvotra.dairyqueen.mydq.factory;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Map;
import java.util.TreeMap;

public class FontsFactory {
    /**
     * Cache of loaded typefaces keyed by concrete face and shared process-wide; the TreeMap orders
     * the enum keys by declaration order.
     */
    private static final Map<FontTypefaceType, Typeface> typefaces = new TreeMap<>();

    public static Typeface get(Context ctx, FontType fontType, int style) {
        FontTypefaceType typeface = getFontTypefaceType(fontType, style);
        // Null when the style has no face in the chosen family.
        return (typeface != null ? getTypeface(ctx, typeface) : null);
    }

    public static Typeface get(Context ctx, FontType fontType, Typeface tf) {
        // Only the style of the given typeface is used; its font is replaced by the bundled one.
        FontTypefaceType typeface = getFontTypefaceType(fontType, tf.getStyle());
        return (typeface != null ? getTypeface(ctx, typeface) : null);
    }

    private static Typeface getTypeface(Context ctx, FontTypefaceType fontTypefaceType) {
        // Only non-null results are stored, so a face that yields no typeface is looked up again
        // on the next call.
        if (!typefaces.containsKey(fontTypefaceType)) {
            Typeface typeface = getFromAssets(ctx, fontTypefaceType);

            if (typeface != null) {
                typefaces.put(fontTypefaceType, typeface);
            }
        }

        return typefaces.get(fontTypefaceType);
    }

    private static FontTypefaceType getFontTypefaceType(FontType fontType, int style) {
        FontTypefaceType typeface = null;

        switch (fontType) {
            case AVENIR:
                typeface = getAvenirTypefaceType(style);
                break;
            case PLUTO:
                typeface = getPlutoTypefaceType(style);
                break;
        }

        return typeface;
    }

    private static FontTypefaceType getPlutoTypefaceType(int style) {
        FontTypefaceType plutoType = null;

        // Pluto maps each of the four standard styles to its own face: NORMAL to regular, BOLD to
        // bold, ITALIC to medium and BOLD_ITALIC to heavy; any other value gives null.
        switch (style) {
            case Typeface.BOLD:
                plutoType = FontTypefaceType.PLUTO_BOLD;
                break;
            case Typeface.BOLD_ITALIC:
                plutoType = FontTypefaceType.PLUTO_HEAVY;
                break;
            case Typeface.NORMAL:
                plutoType = FontTypefaceType.PLUTO_REGULAR;
                break;
            case Typeface.ITALIC:
                plutoType = FontTypefaceType.PLUTO_MEDIUM;
                break;
        }

        return plutoType;
    }

    private static FontTypefaceType getAvenirTypefaceType(int style) {
        // Avenir starts at roman, which covers NORMAL and any unlisted style; BOLD picks light,
        // ITALIC picks medium and BOLD_ITALIC picks heavy.
        FontTypefaceType avenirType = FontTypefaceType.AVENIR_ROMAN;

        switch (style) {
            case Typeface.BOLD:
                avenirType = FontTypefaceType.AVENIR_LIGHT;
                break;
            case Typeface.BOLD_ITALIC:
                avenirType = FontTypefaceType.AVENIR_HEAVY;
                break;
            case Typeface.ITALIC:
                avenirType = FontTypefaceType.AVENIR_MEDIUM;
                break;
        }

        return avenirType;
    }

    private static Typeface getFromAssets(Context ctx, FontTypefaceType fontTypefaceType) {
        Typeface typeface = null;

        // Each face reads one .otf file under the fonts asset folder, so these paths must match
        // the bundled file names.
        switch (fontTypefaceType) {
            case PLUTO_REGULAR:
                typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/PlutoRegular.otf");
                break;
            case PLUTO_BOLD:
                typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/PlutoBold.otf");
                break;
            case PLUTO_HEAVY:
                typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/PlutoHeavy.otf");
                break;
            case PLUTO_MEDIUM:
                typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/PlutoMedium.otf");
                break;
            case AVENIR_ROMAN:
                typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/AvenirRoman.otf");
                break;
            case AVENIR_MEDIUM:
                typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/AvenirMedium.otf");
                break;
            case AVENIR_HEAVY:
                typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/AvenirHeavy.otf");
                break;
            case AVENIR_LIGHT:
                typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/AvenirLight.otf");
                break;
        }

        return typeface;
    }

    public static enum FontType {
        PLUTO,
        AVENIR
    }

    /**
     * Concrete faces, four per family; private so callers choose only a family and a style.
     */
    private static enum FontTypefaceType {
        PLUTO_REGULAR,
        PLUTO_HEAVY,
        PLUTO_MEDIUM,
        PLUTO_BOLD,
        AVENIR_ROMAN,
        AVENIR_HEAVY,
        AVENIR_LIGHT,
        AVENIR_MEDIUM
    }
}
