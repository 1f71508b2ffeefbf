package com.telderen.lagunellakharismaoffline2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and references from the current theme or from a theme overlay.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * The colour the attribute names, 0 when the theme does not set it. Colour state lists give
     * their default colour.
     */
    public static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /**
     * The resource id the attribute points at (a style, a colour, ...), 0 when it is unset or
     * holds a plain value.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    /**
     * A context themed with themeRes on top of the context's own theme, as a toolbar theme
     * overlay is applied.
     */
    public static Context themeOf(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, white when it sets none.
     */
    public static int textColorOf(Context theme) {
        return color(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * A dimmer colour for inactive controls: the theme's secondary text colour, else textColor at
     * half its alpha.
     */
    public static int tintOf(Context theme, int textColor) {
        int dimmed = (textColor & 0x00FFFFFF) | ((Color.alpha(textColor) / 2) << 24);
        return color(theme, android.R.attr.textColorSecondary, dimmed);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
