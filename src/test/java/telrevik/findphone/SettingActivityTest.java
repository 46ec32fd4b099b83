/*
 * Drives mark_SettingActivity under Robolectric with the ad networks replaced by shadows, whose
 * static flags and counters the tests set and read. setUp resets those statics, the activity's
 * static savedVolume and the ringtone store before each test, because they persist across tests in
 * one run. Tests open the screen through open() or a controller, act on its views or hand an ad to
 * the listener the screen registered. They then check the preferences file, the music stream
 * volume, the static preview player, the ad placeholder and the interstitial counts. The launcher
 * test also builds the service from the intent the screen started.
 */
package telrevik.findphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.google.android.gms.ads", "com.facebook.ads"}, shadows = {
        SettingActivityTest.Interstitial.class, SettingActivityTest.NativeAds.class,
        SettingActivityTest.NativeAdViews.class, SettingActivityTest.FacebookInterstitial.class})
public class SettingActivityTest {
    /**
     * The ad network, which this machine can't reach: the interstitial counts its loads and shows,
     * and is loaded when a test says so.
     */
    @Implements(InterstitialAd.class)
    public static class Interstitial {
        /**
         * Static so tests can set and read them without reaching the shadow instance; setUp resets
         * them.
         */
        static boolean loaded;
        static int loads, shows;

        @Implementation
        protected void loadAd(AdRequest request) {
            // Only counted; nothing is requested. The tests expect one load on open and one more
            // after a close.
            loads++;
        }

        @Implementation
        protected boolean isLoaded() {
            return loaded;
        }

        @Implementation
        protected void show() {
            shows++;
            // Clearing the flag lets one loaded ad show once at most, which assertSwitches checks
            // with its last two clicks.
            loaded = false;
        }
    }

    /**
     * The same network's native ads: a test hands an ad to the listener that the screen gave.
     */
    @Implements(AdLoader.Builder.class)
    public static class NativeAds {
        static NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
        static NativeContentAd.OnContentAdLoadedListener contentListener;
        @RealObject
        private AdLoader.Builder real;

        @Implementation
        protected AdLoader.Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            // Kept so a test can deliver an ad as if the network had loaded it.
            installListener = listener;
            // Returning the real builder keeps the screen's chained builder calls working.
            return real;
        }

        @Implementation
        protected AdLoader.Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return real;
        }
    }

    /**
     * A native ad view, less the registering of its ad with the network, which takes the network's
     * own ad objects.
     */
    @Implements(NativeAdView.class)
    public static class NativeAdViews extends ShadowViewGroup {
        @Implementation
        protected void setNativeAd(NativeAd ad) {
        }
    }

    /**
     * The Facebook interstitial, loaded when a test says so: showing it displays and at once
     * dismisses it.
     */
    @Implements(com.facebook.ads.InterstitialAd.class)
    public static class FacebookInterstitial {
        static boolean loaded;
        static int shows;
        /**
         * Captured per instance so show() can call back into the screen's listener.
         */
        private InterstitialAdListener listener;
        @RealObject
        private com.facebook.ads.InterstitialAd real;

        @Implementation
        protected void setAdListener(InterstitialAdListener listener) {
            this.listener = listener;
        }

        @Implementation
        protected void loadAd() {
        }

        @Implementation
        protected boolean isAdLoaded() {
            return loaded;
        }

        @Implementation
        protected boolean show() {
            shows++;
            // Displayed then dismissed, synchronously, so the screen's dismissal handling runs
            // inside show(); loaded is left as it was.
            listener.onInterstitialDisplayed(real);
            listener.onInterstitialDismissed(real);
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NativeAd.Image image = mock(NativeAd.Image.class);

    @Before
    public void setUp() {
        // Static on the activity, so it is reset here; with empty preferences the volume bar then
        // opens at 100.
        mark_SettingActivity.savedVolume = 100;
        TestRingtones.install();
        Interstitial.loaded = FacebookInterstitial.loaded = false;
        Interstitial.loads = Interstitial.shows = FacebookInterstitial.shows = 0;
        // thenReturn with one instance makes every getDrawable() call return the same object, so
        // tests can compare image views by identity.
        when(image.getDrawable()).thenReturn(new ColorDrawable(0xFF0000FF));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private static mark_SettingActivity open() {
        return Robolectric.buildActivity(mark_SettingActivity.class).setup().get();
    }

    private static int drawableOf(CheckBox box) {
        // The resource id the check box's button drawable was created from, which tells settingon
        // from settingoff.
        return shadowOf(box.getButtonDrawable()).getCreatedFromResId();
    }

    /**
     * A drag of the volume bar to the progress, then its release.
     */
    private static MediaPlayer drag(Activity activity, int progress) {
        SeekBar bar = activity.findViewById(R.id.seekbarVolume);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Start, progress, stop, in the order a touch gives them, so the screen's start and stop
        // handlers both run around the change.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        // The static preview the screen holds after the drag.
        return mark_SettingActivity.previewPlayer;
    }

    /**
     * Also the README's start command: it opens the app as Android does and says what opened.
     */
    @Test
    public void launcherOpensSavedStateAndStartsService() throws Exception {
        // Alarm off, volume 40 and ringtone 1; flash is left unset to check that it defaults to
        // on.
        prefs().edit().putBoolean(PrefKeys.KEY_ALARM, false).putInt(PrefKeys.KEY_VOLUME, 40)
                .putInt(PrefKeys.KEY_RINGTONE, 1).commit();
        // Resolved through the package manager, so the test opens whichever activity the manifest
        // marks as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        CheckBox alarm = activity.findViewById(R.id.CheckBoxVolume);
        CheckBox flash = activity.findViewById(R.id.CheckBoxFlash);
        assertFalse(alarm.isChecked());
        assertEquals(R.drawable.settingoff, drawableOf(alarm));
        assertTrue(flash.isChecked());
        assertEquals(R.drawable.settingon, drawableOf(flash));
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.seekbarVolume)).getProgress());
        // Ringtone index 1 is TestRingtones.TITLES[1].
        assertEquals("Beta", ((TextView) activity.findViewById(R.id.textViewRingTone)).getText().toString());

        // The intent the screen passed to startService, used as is to build the service.
        Intent started = shadowOf(app).getNextStartedService();
        mark_SensorService service = Robolectric.buildService(mark_SensorService.class, started)
                .create().startCommand(0, 1).get();
        assertTrue(service.running);
        System.out.println("Opened " + activity.getClass().getSimpleName() + " (the settings screen); "
                + "started " + started.getComponent().getClassName() + ", listening: " + service.running);
        // Destroyed directly, since this class has no tearDown for services.
        service.onDestroy();
    }

    @Test
    public void restoringStateWritesNothingAndShowsNoInterstitial() {
        Interstitial.loaded = true;
        mark_SettingActivity activity = open();
        assertTrue(activity.alarmCheckBox.isChecked() && activity.flashCheckBox.isChecked());
        assertEquals(100, activity.volumeSeekBar.getProgress());
        // Empty preferences show that restoring the check boxes and the bar fired none of the
        // listeners that save.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(1, Interstitial.loads);
        assertEquals(0, Interstitial.shows);
        // No native ad was delivered, so the placeholder stays empty.
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.fl_adplaceholder)).getChildCount());
    }

    /**
     * Switching off saves and shows no interstitial; switching on saves and shows the loaded one.
     */
    private void assertSwitches(int boxId, String key) {
        // Loaded before opening; both boxes start checked, so the first click switches the setting
        // off.
        Interstitial.loaded = true;
        CheckBox box = open().findViewById(boxId);
        box.performClick();
        assertFalse(prefs().getBoolean(key, true));
        assertEquals(R.drawable.settingoff, drawableOf(box));
        assertEquals(0, Interstitial.shows);
        box.performClick();
        assertTrue(prefs().getBoolean(key, false));
        assertEquals(R.drawable.settingon, drawableOf(box));
        assertEquals(1, Interstitial.shows);
        box.performClick();
        box.performClick();
        // Off then on again finds no loaded ad, because show() cleared the flag, so there is no
        // second show.
        assertEquals(1, Interstitial.shows);
    }

    @Test
    public void alarmSwitchSavesAndShowsInterstitialWhenSwitchedOn() {
        assertSwitches(R.id.CheckBoxVolume, PrefKeys.KEY_ALARM);
    }

    @Test
    public void flashSwitchSavesAndShowsInterstitialWhenSwitchedOn() {
        assertSwitches(R.id.CheckBoxFlash, PrefKeys.KEY_FLASH);
    }

    @Test
    public void pickingRingtoneSavesItShowsItsTitleAndClosesDialog() {
        mark_SettingActivity activity = open();
        activity.ringtoneLabel.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.listViewRingTone);
        assertEquals(TestRingtones.TITLES.length, list.getCount());
        // Position 1 and id 1, the second listed ringtone.
        list.performItemClick(null, 1, 1);
        assertEquals(1, prefs().getInt(PrefKeys.KEY_RINGTONE, -1));
        assertEquals("Beta", activity.ringtoneLabel.getText().toString());
        // Picking a ringtone closes the dialog without a separate button.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void volumeDragSavesSetsMusicVolumeAndLoopsDefaultRingtone() {
        MediaPlayer preview = drag(open(), 5);
        assertEquals(5, prefs().getInt(PrefKeys.KEY_VOLUME, -1));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The bar's progress goes straight to the music stream volume.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(preview.isPlaying() && preview.isLooping());
        // With no saved ringtone, the preview uses the system's default ringtone URI.
        assertEquals(TestRingtones.source(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                shadowOf(preview).getDataSource());
    }

    @Test
    public void volumeBelow2IsSaved2AndSavedRingtonePreviews() {
        prefs().edit().putInt(PrefKeys.KEY_RINGTONE, 1).commit();
        MediaPlayer preview = drag(open(), 1);
        // A drag to 1 is saved as 2.
        assertEquals(2, prefs().getInt(PrefKeys.KEY_VOLUME, -1));
        assertEquals(TestRingtones.source(TestRingtones.uri(1)), shadowOf(preview).getDataSource());
    }

    @Test
    public void savedRingtoneNoLongerListedOpensScreenAndPreviewsDefault() {
        // Index 2 is one past the last of the two listed ringtones.
        prefs().edit().putInt(PrefKeys.KEY_RINGTONE, TestRingtones.TITLES.length).commit();
        mark_SettingActivity activity = open();
        // An out-of-range index falls back to the default ringtone in both the label and the
        // preview, and the screen still opens.
        assertEquals("Default ringtone", activity.ringtoneLabel.getText().toString());
        assertEquals(TestRingtones.source(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                shadowOf(drag(activity, 5)).getDataSource());
    }

    @Test
    public void stopStopsPreviewAndBackStopsItAndCloses() {
        mark_SettingActivity activity = open();
        MediaPlayer preview = drag(activity, 5);
        activity.stopButton.performClick();
        assertFalse(preview.isPlaying());
        assertFalse(activity.isFinishing());

        // A new drag ends the old preview (State.END) and creates another, so the field is read
        // again before Back is pressed.
        drag(activity, 6);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        preview = mark_SettingActivity.previewPlayer;
        activity.backButton.performClick();
        assertFalse(preview.isPlaying());
        assertTrue(activity.isFinishing());

        activity = open();
        preview = drag(activity, 7);
        // The system back key behaves like the back button.
        activity.onBackPressed();
        assertFalse(preview.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedInterstitialIsRequestedAgain() {
        // The private field is read by reflection so the test can fire its closing callback as the
        // ad network would.
        InterstitialAd interstitial = ReflectionHelpers.getField(open(), "interstitialAd");
        interstitial.getAdListener().onAdClosed();
        // One load on open plus one after the close.
        assertEquals(2, Interstitial.loads);
    }

    private static <T extends View> T shownAd(Activity activity) {
        // An unchecked cast to whatever ad view type the caller assigns it to; the ad view is the
        // placeholder's first child.
        return (T) ((FrameLayout) activity.findViewById(R.id.fl_adplaceholder)).getChildAt(0);
    }

    private NativeAppInstallAd installAd(boolean video) {
        // Unstubbed getters on a Mockito mock return null, or an empty list for getImages(), and
        // the tests use these as missing parts.
        NativeAppInstallAd ad = mock(NativeAppInstallAd.class);
        VideoController videoController = mock(VideoController.class);
        // Decides whether the view shows the media view or the first image.
        when(videoController.hasVideoContent()).thenReturn(video);
        when(ad.getVideoController()).thenReturn(videoController);
        when(ad.getIcon()).thenReturn(image);
        return ad;
    }

    @Test
    public void installAdHidesMissingPartsKeepingSpaceAndShowsFirstImage() {
        NativeAppInstallAd ad = installAd(false);
        when(ad.getHeadline()).thenReturn("Get it");
        when(ad.getImages()).thenReturn(List.of(image));
        // Star rating null, with price and store left unstubbed, so all three are missing.
        when(ad.getStarRating()).thenReturn(null);
        Activity activity = open();
        NativeAds.installListener.onAppInstallAdLoaded(ad);
        NativeAppInstallAdView view = shownAd(activity);
        assertEquals("Get it", ((TextView) view.getHeadlineView()).getText().toString());
        // Missing parts are INVISIBLE, which keeps their space, while the unused media view is
        // GONE.
        assertEquals(View.INVISIBLE, view.getPriceView().getVisibility());
        assertEquals(View.INVISIBLE, view.getStoreView().getVisibility());
        assertEquals(View.INVISIBLE, view.getStarRatingView().getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.appinstall_media).getVisibility());
        assertEquals(image.getDrawable(), ((ImageView) view.findViewById(R.id.appinstall_image)).getDrawable());
    }

    @Test
    public void installAdWithVideoAndAllPartsShowsMediaAndParts() {
        NativeAppInstallAd ad = installAd(true);
        when(ad.getPrice()).thenReturn("Free");
        when(ad.getStore()).thenReturn("Store");
        when(ad.getStarRating()).thenReturn(4.5);
        Activity activity = open();
        NativeAds.installListener.onAppInstallAdLoaded(ad);
        NativeAppInstallAdView view = shownAd(activity);
        assertEquals(View.VISIBLE, view.findViewById(R.id.appinstall_media).getVisibility());
        // With video the image view is GONE instead; getImages() is an empty list here.
        assertEquals(View.GONE, view.findViewById(R.id.appinstall_image).getVisibility());
        assertEquals("Free", ((TextView) view.getPriceView()).getText().toString());
        assertEquals(View.VISIBLE, view.getStoreView().getVisibility());
        // getStarRating() returns a Double, while the RatingBar holds a float, hence the
        // tolerance.
        assertEquals(4.5f, ((RatingBar) view.getStarRatingView()).getRating(), 0.01f);
    }

    @Test
    public void contentAdShowsAssetsAndHidesMissingLogoKeepingSpace() {
        NativeContentAd ad = mock(NativeContentAd.class);
        when(ad.getAdvertiser()).thenReturn("Maker");
        when(ad.getImages()).thenReturn(List.of(image));
        Activity activity = open();
        NativeAds.contentListener.onContentAdLoaded(ad);
        NativeContentAdView view = shownAd(activity);
        assertEquals("Maker", ((TextView) view.getAdvertiserView()).getText().toString());
        assertEquals(image.getDrawable(), ((ImageView) view.getImageView()).getDrawable());
        // No logo was stubbed, so it is null and its view is INVISIBLE.
        assertEquals(View.INVISIBLE, view.getLogoView().getVisibility());
    }

    @Test
    public void facebookInterstitialShows2sAfterResumeAndIsNotScheduledAfterDismissal() {
        FacebookInterstitial.loaded = true;
        ActivityController<mark_SettingActivity> controller =
                Robolectric.buildActivity(mark_SettingActivity.class).setup();
        // After setup, 1900 ms shows nothing and the next 100 ms shows the ad, so the show is
        // posted 2000 ms after resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(0, FacebookInterstitial.shows);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, FacebookInterstitial.shows);

        // loaded is still true, since the shadow's show() leaves it set; no show after the next
        // resume means the screen itself stops scheduling once the ad is dismissed.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, FacebookInterstitial.shows);
    }
}
