package com.fenvanix.wisconsinusa;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Reads the colours of the toolbar theme and sizes the start screen's grid.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute of the context's theme points to, or 0 if it has none.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The style resource as a theme of its own, to read its colours from.
     */
    public static Resources.Theme getThemeStyle(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /**
     * The style's colorPrimary, or -1 if it sets none.
     */
    public static int getPrimaryColor(Resources.Theme style) {
        return getColor(style, android.support.v7.appcompat.R.attr.colorPrimary, -1);
    }

    /**
     * The style's colorAccent, or the fallback if it sets none.
     */
    public static int getAccentColor(Resources.Theme style, int fallbackColor) {
        return getColor(style, android.support.v7.appcompat.R.attr.colorAccent, fallbackColor);
    }

    /**
     * Grids add columns on screens wider than the reference width.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return true;
    }

    /**
     * The width, in pixels, that a grid's columns share: the screen's smallest width.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    private static int getColor(Resources.Theme style, int attr, int fallbackColor) {
        TypedArray array = style.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallbackColor);
        } finally {
            array.recycle();
        }
    }
}
