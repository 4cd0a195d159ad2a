/*
 * Holds an immutable font family name and style number, and builds an Android Typeface from them
 * on demand, falling back to the platform default typeface if creation gives null.
 */
package com.telrelin.PhotoBook;

import android.graphics.Typeface;

public class Font {
    public static final String FAMILY_SERIF = "serif";
    public static final String FAMILY_SANS = "sans";
    public static final String FAMILY_MONOTYPE = "monospace";

    // use the integer values of the android styles
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_BOLD_ITALIC = 3;

    public static final Font DEFAULT = new Font("default", STYLE_NORMAL);

    // note: when null the default font family will be used

    private final String mFontFamily;
    private final int mStyle;

    public Font(String family, int style) {
        // A null family is stored as "default", so getFamily never returns null.
        mFontFamily = (family != null) ? family : "default";
        mStyle = style;
    }

    Typeface getTypeface() {
        Typeface result = Typeface.create(mFontFamily, mStyle);
        // Guards against a null result from Typeface.create so callers always get a usable
        // typeface.
        return (result != null) ? result : Typeface.DEFAULT; 
    }

    String getFamily() {
        return mFontFamily;
    }

    int getStyle() {
        return mStyle;
    }
}
