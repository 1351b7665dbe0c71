/*
 * Stand-in for the ad network's SDK, which this project does not rebuild: it shows no ad and
 * leaves the ad container empty and hidden.
 */
package com.mivorio.dev794332.app945861;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    public static void loadAd(Activity activity, LinearLayout container, AdPlacement.Slot slot) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
