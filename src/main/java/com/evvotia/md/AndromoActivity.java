/*
 * Base class for the app's screens. onCreate has the subclass inflate its layout, installs the
 * toolbar and turns the Up arrow on or off, and getSupportParentActivityIntent picks the Up
 * target. Subclasses steer all of this through the overridable hooks, whose defaults mean no
 * parents and no detail screen. NavigationHelper checks parent class names against the package
 * manager and caches the answer.
 */
package com.evvotia.md;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, the toolbar as the action bar and the Up arrow
 * towards the first declared parent screen. Ads and analytics are stand-ins that do nothing.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass must inflate its layout here, before the toolbar lookup below, or
        // findViewById finds no toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The arrow shows when a parent is reachable or the screen is a detail screen; with
            // the default hooks both are false, so it stays hidden.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // A colorPrimary that resolves to 0 becomes -1, which Audio548433's onToolbarSwatchReady
        // reads as no colour; the title colour is always passed as -1.
        onToolbarSwatchReady(toolbarColor != 0 ? toolbarColor : -1, -1);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Names are tried in array order and the first declared one wins. Empty names, this
        // class's own name and unregistered classes are skipped, and null is returned when none is
        // left.
        for (String name : getParentClassNamesArray()) {
            if (NavigationHelper.isDeclared(this, name)) {
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance to the front
                // instead of stacking a new one on top of this screen.
                return new Intent().setComponent(new ComponentName(this, name))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }
        return null;
    }

    /** Tells whether a screen has a declared parent to go Up to. */
    public static class NavigationHelper {
        private Boolean reachable;
        private String navigationStyle;

        public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            this.navigationStyle = navigationStyle;
            // The answer is worked out once and cached in reachable, so later calls return it even
            // when they pass a different activity.
            if (reachable == null) {
                reachable = false;
                for (String name : activity.getParentClassNamesArray()) {
                    if (isDeclared(activity, name)) {
                        reachable = true;
                        break;
                    }
                }
            }
            return reachable;
        }

        static boolean isDeclared(AndromoActivity activity, String name) {
            if (TextUtils.isEmpty(name) || name.equals(activity.getClass().getName())) {
                return false;
            }
            try {
                // getActivityInfo throws NameNotFoundException for a component that is not
                // declared in the manifest, and that is turned into false.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
