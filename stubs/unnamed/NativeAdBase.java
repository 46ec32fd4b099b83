package unnamed;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad service's native ad: the assets that both kinds share. The stand-ins have no
 * ads of their own; a test builds one by setting the fields.
 */
public abstract class NativeAdBase {
    public CharSequence headline, body, callToAction;
    public List<Image> images = new ArrayList<Image>();

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    public List<Image> getImages() {
        return images;
    }

    public static class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
