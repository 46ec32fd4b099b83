package unnamed;

import android.content.Context;

/**
 * Stand-in for the ad service's native ad loader. It has no ads of its own and uses no network: a
 * load fails with no fill, unless a test has stocked an ad, which the next load delivers to the
 * listener of its kind.
 */
public class NativeAdLoader {
    private static NativeAdBase stockedAd;
    private final Builder builder;

    private NativeAdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * For tests only.
     */
    public static void stockAd(NativeAdBase ad) {
        stockedAd = ad;
    }

    public void loadAd(AdRequestInfo request) {
        NativeAdBase ad = stockedAd;
        stockedAd = null;
        if (ad instanceof InstallNativeAd && builder.installListener != null) {
            builder.installListener.onInstallAdLoaded((InstallNativeAd) ad);
        } else if (ad instanceof ContentNativeAd && builder.contentListener != null) {
            builder.contentListener.onContentAdLoaded((ContentNativeAd) ad);
        } else if (builder.adListener != null) {
            builder.adListener.onAdFailedToLoad(AdEventListener.NO_FILL);
        }
    }

    public static class Builder {
        private InstallNativeAd.LoadedListener installListener;
        private ContentNativeAd.LoadedListener contentListener;
        private AdEventListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forInstallAd(InstallNativeAd.LoadedListener listener) {
            installListener = listener;
            return this;
        }

        public Builder forContentAd(ContentNativeAd.LoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withNativeAdSettings(NativeAdSettings settings) {
            return this;
        }

        public Builder withAdListener(AdEventListener listener) {
            adListener = listener;
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader(this);
        }
    }
}
