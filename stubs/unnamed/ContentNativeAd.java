package unnamed;

/**
 * Stand-in for the ad service's content native ad. The logo is null when the ad has none.
 */
public class ContentNativeAd extends NativeAdBase {
    public CharSequence advertiser;
    public Image logo;

    public CharSequence getAdvertiser() {
        return advertiser;
    }

    public Image getLogo() {
        return logo;
    }

    public interface LoadedListener {
        void onContentAdLoaded(ContentNativeAd ad);
    }
}
