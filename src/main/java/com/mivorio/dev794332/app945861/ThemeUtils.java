package com.mivorio.dev794332.app945861;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours taken from the app's themes.
 */
public final class ThemeUtils {

    /**
     * The resource a theme attribute refers to, or 0 when the theme does not set it.
     */
    public static int resolveAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colorPrimary of the given theme.
     */
    public static int getPrimaryColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        try {
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }

    /**
     * Black or white, whichever reads better on the colour.
     */
    public static int getContrastColor(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The active colour halfway to the background, for controls that are off.
     */
    public static int getInactiveColor(int primaryColor, int activeColor) {
        return ColorUtils.blendARGB(activeColor, primaryColor, 0.5f);
    }

    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
