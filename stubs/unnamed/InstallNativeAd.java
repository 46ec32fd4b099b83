package unnamed;

/**
 * Stand-in for the ad service's app-install native ad. Price, store and star rating are null when
 * the ad has none.
 */
public class InstallNativeAd extends NativeAdBase {
    public final AdVideoController videoController = new AdVideoController();
    public Image icon;
    public CharSequence price, store;
    public Double starRating;

    public AdVideoController getVideoController() {
        return videoController;
    }

    public Image getIcon() {
        return icon;
    }

    public CharSequence getPrice() {
        return price;
    }

    public CharSequence getStore() {
        return store;
    }

    public Double getStarRating() {
        return starRating;
    }

    public interface LoadedListener {
        void onInstallAdLoaded(InstallNativeAd ad);
    }
}
