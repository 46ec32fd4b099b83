package unnamed;

import android.content.Context;

/**
 * Stand-in for the ad service's interstitial. It has no ads of its own and uses no network: a load
 * fails with no fill, unless a test has stocked an ad. Showing a loaded ad opens it and at once
 * closes it.
 */
public class FullScreenAd {
    private static boolean stocked;
    private AdEventListener listener;
    private boolean loaded;

    public FullScreenAd(Context context) {
    }

    /**
     * For tests only: the next load delivers an ad.
     */
    public static void stockAd() {
        stocked = true;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestInfo request) {
        loaded = stocked;
        stocked = false;
        if (loaded) {
            listener.onAdLoaded();
        } else {
            listener.onAdFailedToLoad(AdEventListener.NO_FILL);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
