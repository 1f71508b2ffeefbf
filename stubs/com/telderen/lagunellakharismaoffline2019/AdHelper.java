package com.telderen.lagunellakharismaoffline2019;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * STAND-IN for the ad service, which is not rebuilt: no ad is ever requested or shown.
 * loadInto leaves the ad slot empty and hidden, so the list takes its space; reset forgets the
 * slot it last emptied.
 */
public final class AdHelper {
    private static WeakReference<LinearLayout> lastSlot;

    private AdHelper() {
    }

    public static void loadInto(Activity activity, LinearLayout slot) {
        if (slot != null) {
            slot.removeAllViews();
            slot.setVisibility(View.GONE);
            lastSlot = new WeakReference<>(slot);
        }
    }

    public static void reset() {
        lastSlot = null;
    }
}
