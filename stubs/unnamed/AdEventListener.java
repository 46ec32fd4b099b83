package unnamed;

/**
 * Stand-in for the ad service's ad listener: each callback does nothing until overridden.
 */
public abstract class AdEventListener {
    /**
     * The error code of a load that has no ad to deliver.
     */
    static final int NO_FILL = 3;

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
