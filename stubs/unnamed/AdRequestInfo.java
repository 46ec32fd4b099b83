package unnamed;

/**
 * Stand-in for the ad service's ad request. It carries nothing: the stand-ins use no network.
 */
public class AdRequestInfo {
    public static class Builder {
        public AdRequestInfo build() {
            return new AdRequestInfo();
        }
    }
}
