package com.rennonor.lagudjremix.lengkap;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it loads no ads, and the screens' ad
 * space stays hidden.
 */
public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refreshAds() {
    }
}
