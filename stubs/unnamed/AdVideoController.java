package unnamed;

/**
 * Stand-in for the ad service's video controller of a native ad. No video plays here, so the
 * lifecycle callbacks are never called.
 */
public class AdVideoController {
    /**
     * Set by a test that builds a video ad.
     */
    public boolean videoContent;

    public void setLifecycleCallbacks(LifecycleCallbacks callbacks) {
    }

    public boolean hasVideoContent() {
        return videoContent;
    }

    public abstract static class LifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
