/*
 * Stand-in for the ad network: there is no ad SDK here, so it loads and shows no ad.
 */
package com.elrizo.gospel;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdController {

    private AdController() {
    }

    /** Would put a content ad into the layout; does nothing. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ads after an interstitial; does nothing. */
    public static void refresh() {
    }
}
