package com.telderen.lagunellakharismaoffline2019;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the layout, the toolbar and up navigation from the hooks
 * each screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called from onCreate, so the layout exists before the subclass looks up its views.
     */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /**
     * primary is the toolbar colour and text its text colour; -1 means "unknown", so the
     * receiver resolves it from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int primary, int text);

    /**
     * Class names of the screens this one may navigate up to, first reachable one wins.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * Hook for screens that load an ad after their content; the base shows no ads of its own.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows only when a parent screen can be started.
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    /**
     * The toolbar colours come from the theme. They are handed over after the subclass's
     * onCreate, when the views it colours exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Completes a menu the subclass inflated. The screen passes false for the flag, and the base
     * adds nothing of its own either way.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = NavigationHelper.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper {
        /**
         * style names the navigation look the screen asks for; the toolbar's up arrow is the only
         * look here, so whether a parent exists decides alone.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * The first parent name that is an activity of this app, or null. Names starting with
         * "." are relative to the package.
         */
        static ComponentName findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                String className = name.startsWith(".") ? activity.getPackageName() + name : name;
                ComponentName component = new ComponentName(activity, className);
                try {
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared in this app: try the next name.
                }
            }
            return null;
        }
    }
}
