package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Facebook-style ad service: the interstitial. It has no ads of its own and uses
 * no network: a load fails with no fill, unless a test has stocked an ad. Showing a loaded ad
 * displays it and at once dismisses it.
 */
public class h implements a {
    private static boolean stocked;
    private i listener;
    private boolean loaded;

    public h(Context context, String placementId) {
    }

    /**
     * For tests only: the next load delivers an ad.
     */
    public static void stockAd() {
        stocked = true;
    }

    /**
     * Sets the listener.
     */
    public void a(i listener) {
        this.listener = listener;
    }

    /**
     * Loads.
     */
    public void a() {
        loaded = stocked;
        stocked = false;
        if (loaded) {
            listener.a(this);
        } else {
            listener.a(this, new c());
        }
    }

    /**
     * Whether an ad is loaded and not yet shown.
     */
    public boolean b() {
        return loaded;
    }

    /**
     * Shows.
     */
    public void c() {
        if (loaded) {
            loaded = false;
            listener.d(this);
            listener.e(this);
        }
    }
}
