package unnamed;

/**
 * Stand-in for the ad service's native ad options. It carries nothing.
 */
public class NativeAdSettings {
    public static class Builder {
        public Builder setVideoSettings(AdVideoSettings videoSettings) {
            return this;
        }

        public NativeAdSettings build() {
            return new NativeAdSettings();
        }
    }
}
