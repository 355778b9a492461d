/*
 * Ad hooks with no instances: Audio548433 calls loadContentAd on create and on a delayed ad load,
 * and reset when it restarts.
 */
package com.evvotia.md;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for the ad service: shows no ads and keeps the ad container hidden. */
final class AdManager {

    private AdManager() {
    }

    static void loadContentAd(Activity activity, ViewGroup container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
