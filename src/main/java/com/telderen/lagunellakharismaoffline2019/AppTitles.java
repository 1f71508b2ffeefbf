package com.telderen.lagunellakharismaoffline2019;

import android.content.Context;

/**
 * The titles a screen names the app by, e.g. in the text it shares.
 */
public final class AppTitles {
    private AppTitles() {
    }

    /**
     * The manifest's application label, or app_name when the label is a plain string.
     */
    public static int defaultTitleId(Context context) {
        int id = context.getApplicationInfo().labelRes;
        return id != 0 ? id : R.string.app_name;
    }

    public static String titleFor(Context context, int id) {
        return context.getString(id);
    }
}
