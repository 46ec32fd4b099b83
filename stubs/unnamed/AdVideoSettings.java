package unnamed;

/**
 * Stand-in for the ad service's video options of a native ad. It carries nothing.
 */
public class AdVideoSettings {
    public static class Builder {
        public AdVideoSettings build() {
            return new AdVideoSettings();
        }
    }
}
