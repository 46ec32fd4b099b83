/*
 * Builds the settings screen for the sound-triggered alerts and starts the sensor service each
 * time it is created. Check boxes, a volume seek bar and a ringtone picker dialog write their
 * values to the SharedPreferences file the service reads. Releasing the seek bar previews the
 * chosen ringtone through a static player, which the stop and back controls halt. The screen also
 * shows ads. A Google interstitial can appear when an alert is switched on, and a native ad fills
 * a placeholder. A Facebook interstitial loads on every resume and is shown after two seconds
 * until one has been dismissed.
 */
package telrevik.findphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.ArrayList;
import java.util.List;

public class mark_SettingActivity extends Activity {
    /**
     * Position of the chosen ringtone in ringtoneNames and ringtoneUris, or -1 when none was
     * saved. It is static, so the value is held by the class.
     */
    public static int selectedRingtone = -1;
    /**
     * Default for the seek bar when no volume is saved. onProgressChanged later holds the last
     * progress here, raised to at least 2.
     */
    public static int savedVolume = 100;
    /**
     * Static preview player. Each new preview releases and replaces it, while the stop and back
     * controls only stop it.
     */
    static MediaPlayer previewPlayer;
    CheckBox alarmCheckBox, flashCheckBox;
    SeekBar volumeSeekBar;
    ImageView backButton, stopButton;
    SharedPreferences prefs;
    TextView ringtoneLabel;
    private InterstitialAd interstitialAd;

    /**
     * Filled together by loadRingtones, so index i of each list names the same ringtone, as the
     * dialog and the saved position expect.
     */
    private List<Uri> ringtoneUris = new ArrayList<Uri>();
    private List<String> ringtoneNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark_activity_settings);

        // The ad is created before requestInterstitial runs, because that method loads into this
        // field.
        interstitialAd = createInterstitial();

        requestInterstitial();

        loadNativeAd();

        // Sends a start command on every creation of the screen. The service starts its polling
        // loop only once, using its running flag.
        startService(new Intent(this, mark_SensorService.class));

        // The file is named after the package, the same name the service opens, so both sides
        // share the saved keys.
        prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        ringtoneLabel = findViewById(R.id.textViewRingTone);
        volumeSeekBar = findViewById(R.id.seekbarVolume);
        alarmCheckBox = findViewById(R.id.CheckBoxVolume);
        flashCheckBox = findViewById(R.id.CheckBoxFlash);
        backButton = findViewById(R.id.ImageViewBack);

        stopButton = findViewById(R.id.iv_stop);
        // The list is filled before the saved position is read, so that the position can be
        // checked against its size.
        loadRingtones();

        selectedRingtone = prefs.getInt(PrefKeys.KEY_RINGTONE, -1);
        // A saved position that the list no longer holds keeps the default label.
        if (selectedRingtone != -1 && selectedRingtone < ringtoneNames.size()) {
            ringtoneLabel.setText(ringtoneNames.get(selectedRingtone));
        }

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only stops the preview; the player object stays until the next preview releases
                // it.
                if (previewPlayer != null)
                    previewPlayer.stop();
            }
        });
        ringtoneLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Builds a dialog listing ringtoneNames; the list is attached before show and the
                // click handler after it.
                AlertDialog.Builder builder = new AlertDialog.Builder(mark_SettingActivity.this);
                View dialogView = getLayoutInflater().inflate(R.layout.mark_ringtonelistitem, null);
                builder.setView(dialogView);
                final AlertDialog dialog = builder.create();
                ListView ringtoneList = dialogView.findViewById(R.id.listViewRingTone);
                ringtoneList.setAdapter(new ArrayAdapter<String>(mark_SettingActivity.this,
                        android.R.layout.simple_list_item_1, ringtoneNames));
                dialog.show();
                ringtoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        if (previewPlayer != null)
                            previewPlayer.stop();
                        // The clicked position is stored as an index. The service rebuilds its
                        // list with the same ringtone query, so the same index should name the
                        // same tone there. commit writes the value before the call returns.
                        prefs.edit().putInt(PrefKeys.KEY_RINGTONE, position).commit();
                        ringtoneLabel.setText((String) parent.getItemAtPosition(position));
                        selectedRingtone = position;
                        dialog.dismiss();
                    }

                });
            }
        });

        // The box is checked before its listener is attached, so restoring the saved state neither
        // writes the preference nor shows an ad.
        if (prefs.getBoolean(PrefKeys.KEY_ALARM,
                PrefKeys.DEFAULT_ALARM)) {
            alarmCheckBox.setChecked(true);
            alarmCheckBox.setButtonDrawable(R.drawable.settingon);
        } else {
            alarmCheckBox.setChecked(false);
            alarmCheckBox.setButtonDrawable(R.drawable.settingoff);
        }

        alarmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Turning the alarm on shows the interstitial if one has loaded, then saves
                    // true; turning it off only saves false.
                    showInterstitial();
                    alarmCheckBox.setButtonDrawable(R.drawable.settingon);
                    prefs.edit()
                            .putBoolean(PrefKeys.KEY_ALARM, isChecked)
                            .commit();

                } else {
                    alarmCheckBox.setButtonDrawable(R.drawable.settingoff);

                    prefs.edit()
                            .putBoolean(PrefKeys.KEY_ALARM, isChecked)
                            .commit();

                }
            }

        });

        // The flash box follows the same pattern as the alarm box: it is restored before the
        // listener is attached, and an ad may show only when the box is checked.
        if (prefs.getBoolean(PrefKeys.KEY_FLASH,
                PrefKeys.DEFAULT_FLASH)) {
            flashCheckBox.setChecked(true);
            flashCheckBox.setButtonDrawable(R.drawable.settingon);
        } else {
            flashCheckBox.setChecked(false);
            flashCheckBox.setButtonDrawable(R.drawable.settingoff);
        }

        flashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showInterstitial();
                    flashCheckBox.setButtonDrawable(R.drawable.settingon);
                    prefs.edit().putBoolean(PrefKeys.KEY_FLASH, isChecked)
                            .commit();
                } else {
                    flashCheckBox.setButtonDrawable(R.drawable.settingoff);
                    prefs.edit().putBoolean(PrefKeys.KEY_FLASH, isChecked)
                            .commit();
                }

            }

        });

        // Starts at the saved volume, or at savedVolume when nothing has been saved yet.
        volumeSeekBar.setProgress(prefs.getInt(PrefKeys.KEY_VOLUME, savedVolume));

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Uses the value onProgressChanged already committed while the user dragged. The
                // preview therefore plays at the level the service will use, with the stream
                // maximum as the default when nothing is saved.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        prefs.getInt(PrefKeys.KEY_VOLUME, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                        0);

                try {

                    // Applies the same rule the service uses: -1 or a position past the list falls
                    // back to the default ringtone.
                    int selectedRingtone = prefs.getInt(PrefKeys.KEY_RINGTONE, -1);
                    Uri ringtoneUri;
                    if (selectedRingtone == -1 || selectedRingtone >= ringtoneUris.size()) {
                        ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    } else {
                        ringtoneUri = ringtoneUris.get(selectedRingtone);
                    }

                    // The earlier preview is released before it is replaced. create can return
                    // null for a URI it cannot play, so the player is started only when one was
                    // made.
                    if (previewPlayer != null)
                        previewPlayer.release();
                    // MediaPlayer.create returns null when it cannot prepare the URI.
                    previewPlayer = MediaPlayer.create(getApplicationContext(), ringtoneUri);

                    if (previewPlayer != null) {
                        previewPlayer.setLooping(true);
                        previewPlayer.start();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the preview as soon as a drag begins, so no tone plays while the volume
                // changes.
                if (previewPlayer != null)
                    previewPlayer.stop();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is stored with a floor of 2. For example, a drag to 0 saves 2, while 5
                // saves 5. The value is committed on every change, so it is stored before
                // onStopTrackingTouch reads it.
                savedVolume = progress;
                if (savedVolume <= 2) {
                    savedVolume = 2;
                }
                prefs.edit().putInt(PrefKeys.KEY_VOLUME, savedVolume).commit();

            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the preview before leaving, because the static player would otherwise keep
                // looping after the screen closes.
                if (previewPlayer != null)
                    previewPlayer.stop();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The preview is stopped after the default back handling has begun finishing the screen.
        if (previewPlayer != null) {
            previewPlayer.stop();
        }
    }

    public void loadRingtones() {
        RingtoneManager ringtoneManager = new RingtoneManager(this);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor alarmCursor = ringtoneManager.getCursor();
        String title;
        while (alarmCursor.moveToNext()) {
            title = alarmCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Uri ringtoneUri = Uri.parse(alarmCursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + alarmCursor.getString(RingtoneManager.ID_COLUMN_INDEX));
            ringtoneUris.add(ringtoneUri);
            ringtoneNames.add(title);
        }
    }
    /**
     * Builds the Google interstitial. When it is closed, a new one is requested, so the next
     * enabled alert can show another.
     */
    private InterstitialAd createInterstitial() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

                requestInterstitial();
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {

            }
        });
        return interstitialAd;
    }

    private void requestInterstitial() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Does nothing until an ad has loaded, so toggles made before that show no ad.
     */
    private void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    private com.facebook.ads.InterstitialAd facebookInterstitial;

    /**
     * Each call replaces facebookInterstitial with a new instance and starts loading it. The
     * listener reloads the ad after it is dismissed.
     */
    private void loadFacebookInterstitial() {
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        facebookInterstitial.setAdListener(new InterstitialAdListener() {


            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

                // Loads a fresh ad on dismissal, so showFacebookInterstitial has one ready.
                facebookInterstitial.loadAd();
                // Cancels the pending showAdTask and sets adDismissed, so later resumes stop
                // scheduling it.
                handler.removeCallbacks(showAdTask);
                adDismissed = true;
            }
        });
        facebookInterstitial.loadAd();
    }

    private void showFacebookInterstitial() {
        // Shows the ad only once it has loaded. If the 2000 ms delay ends first, that resume shows
        // nothing.
        if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
            facebookInterstitial.show();
        }
    }

    Handler handler = new Handler();
    /**
     * Set once an interstitial has been dismissed and never cleared, so showAdTask is scheduled at
     * most until the first dismissal.
     */
    private boolean adDismissed = false;

    Runnable showAdTask = new Runnable() {

        @Override
        public void run() {
            showFacebookInterstitial();

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume builds and loads a new facebookInterstitial. Unless adDismissed is set,
        // showAdTask runs 2000 ms later.
        loadFacebookInterstitial();
        if (!adDismissed) {
            // The task is posted on every resume before the first dismissal, and it runs two
            // seconds later if the screen is still alive.
            handler.postDelayed(showAdTask, 2000);
        }
    }
    /**
     * Requests a native ad that can be either an app-install or a content format. The listener for
     * whichever format arrives inflates its layout and fills it. It then replaces everything in
     * the placeholder, so only one ad is shown.
     */
    private void loadNativeAd() {

        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.Ad_mob_native_advance));

        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                FrameLayout frameLayout =
                        findViewById(R.id.fl_adplaceholder);
                NativeAppInstallAdView adView = (NativeAppInstallAdView) getLayoutInflater()
                        .inflate(R.layout.ad_app_install, null);
                populateInstallAdView(appInstallAd, adView);
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        });

        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd contentAd) {
                FrameLayout frameLayout =
                        findViewById(R.id.fl_adplaceholder);
                NativeContentAdView adView = (NativeContentAdView) getLayoutInflater()
                        .inflate(R.layout.ad_content, null);
                populateContentAdView(contentAd, adView);
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder().build();

        // Attaches default video options to the native request.
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load only calls the parent handler, so the placeholder keeps whatever
                // it held before.
                super.onAdFailedToLoad(errorCode);
            }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }
    /**
     * Registers each asset view with the ad view, then copies the ad's headline, body, call to
     * action and icon into them. One media slot is chosen based on video content. Price, store and
     * rating views are hidden when the ad lacks them, and the ad is attached last.
     */
    private void populateInstallAdView(NativeAppInstallAd nativeAd, NativeAppInstallAdView adView) {
        VideoController videoController = nativeAd.getVideoController();
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();

            }
        });

        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());


        MediaView mediaView = adView.findViewById(R.id.appinstall_media);
        ImageView mainImageView = adView.findViewById(R.id.appinstall_image);

        // Video ads use the MediaView and hide the image; other ads hide the MediaView and show
        // the first image instead.
        if (videoController.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            List<NativeAd.Image> images = nativeAd.getImages();
            // The first image in the list fills the main image view.
            mainImageView.setImageDrawable(images.get(0).getDrawable());

        }


        // INVISIBLE rather than GONE, so a missing price still keeps its space in the layout;
        // store and rating follow the same rule.
        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // Attached after every asset view is registered and filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Binds a content ad in the same way as an app-install ad. The image, logo and advertiser
     * views replace the icon, price, store and rating views, and there is no video branch.
     */
    private void populateContentAdView(NativeContentAd nativeContentAd,
                                       NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());
        List<NativeAd.Image> images = nativeContentAd.getImages();

        // The image is set only when the ad supplies one; otherwise the view keeps its layout
        // content.
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        NativeAd.Image logoImage = nativeContentAd.getLogo();

        // A missing logo is hidden but keeps its space; a present one is drawn and made visible.
        if (logoImage == null) {
            adView.getLogoView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        // Registers the content ad once every view has been filled.
        adView.setNativeAd(nativeContentAd);
    }

}
