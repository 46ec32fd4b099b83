/*
 * Runs as a background service that checks a sound level every 300 ms while it holds a wake lock.
 * When a reading is above a fixed threshold, it toggles the camera torch and a looping ringtone,
 * each only if its preference is on. onStartCommand prepares the preferences, meter, wake lock,
 * camera and threshold, then starts the polling loop once. The loop reposts itself on the handler
 * until stopMonitoring removes it. Settings come from the SharedPreferences file named after the
 * package, which the settings screen writes, and the saved ringtone is a position in a list built
 * from the RingtoneManager cursor.
 */
package telrevik.findphone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class mark_SensorService extends Service {
    /**
     * Static, so the alarm player is held by the class rather than one service instance;
     * startAlarm creates it only when it is null, and stopAlarm and onDestroy release it and set
     * it back to null.
     */
    static MediaPlayer player;


    int mode = 1;
    Handler handler = new Handler();
    /**
     * Torch and alarm state flags that triggerAlerts reads to decide whether the next loud reading
     * switches each alert on or off.
     */
    boolean torchOn = false;
    boolean alarmOn = false;
    boolean hasFlash;

    Runnable monitorTask = new MonitorRunnable();
    PowerManager.WakeLock wakeLock;
    static SharedPreferences prefs;
    /**
     * Guards onStartCommand so repeated start commands do not post a second copy of monitorTask;
     * stopMonitoring clears it.
     */
    boolean running;
    /**
     * Parallel lists filled row by row from the same cursor, so a title and its URI share one
     * index.
     */
    List<String> ringtoneNames = new ArrayList<String>();
    List<Uri> ringtoneUris = new ArrayList<Uri>();
    Camera camera;
    Camera.Parameters cameraParams;
    SoundMeter noiseMeter;

    @Override
    public void onDestroy() {
        // Camera and player are released first, then stopMonitoring removes the pending tasks so
        // no monitorTask runs against the released objects.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        stopMonitoring();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Static and reassigned on each start; the file name matches the one the settings screen
        // writes, so choices saved there are read here.
        prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // A later start command keeps the meter and wake lock that the running loop uses.
        if (noiseMeter == null) {
            noiseMeter = new SoundMeter();
        }
        if (wakeLock == null) {
            // SCREEN_DIM_WAKE_LOCK keeps the device awake with the screen dimmed while the loop
            // runs.
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "NoiseAlert");
        }
        this.openCamera();
        // Set before monitoring starts, so every reading is compared with it.
        this.resetThreshold();
        if (!running) {
            running = true;
            startMonitoring();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    private void startMonitoring() {
        noiseMeter.start();
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // The first reading happens 300 ms after start; MonitorRunnable then schedules each later
        // one.
        handler.postDelayed(monitorTask, 300);
    }

    private void stopMonitoring() {
        // The lock is released only when it is held, so stopping twice does not release it a
        // second time.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Both tasks are removed so that neither the polling loop nor a pending restart fires
        // after the stop.
        handler.removeCallbacks(restartTask);
        handler.removeCallbacks(monitorTask);
        noiseMeter.stop();
        logStatus("stopped...", 0);
        running = false;
    }

    private void logStatus(String log, double noiseLevel) {
    }

    int threshold;

    // Sound level above which the alerts are toggled.
    private void resetThreshold() {
        threshold = 8;
    }

    /**
     * Each enabled alert flips its state on every call. For example, with flash on and alarm off,
     * a first loud reading lights the torch and a second one turns it off again.
     */
    private void triggerAlerts() {

        if (prefs.getBoolean(PrefKeys.KEY_FLASH,
                PrefKeys.DEFAULT_FLASH)) {
            if (torchOn) {
                disableTorch();
            } else {
                enableTorch();
            }
        }

        if (prefs.getBoolean(PrefKeys.KEY_ALARM,
                PrefKeys.DEFAULT_ALARM)) {
            if (alarmOn) {
                stopAlarm();
            } else {
                startAlarm();
            }
        }

    }

    // Reads the sound level every 300 ms.
    class MonitorRunnable implements Runnable {

        /**
         * A reading of 9 is above the threshold of 8 and toggles the alerts, while 8 does not. The
         * task reposts itself in every case, so a sound that stays loud toggles the alerts again
         * on each 300 ms tick.
         */
        public void run() {
            double lastReading = noiseMeter.getAmplitude();
            logStatus("Monitoring Voice...", lastReading);
            if (lastReading > threshold) {
                triggerAlerts();
            }
            handler.postDelayed(monitorTask, 300);
        }

    }

    private void startAlarm() {
        // The ringtone list is built before a saved position is looked up in it.
        this.loadRingtones();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream to the saved volume, or to the stream maximum when none is saved,
        // before the ringtone plays on it.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                prefs.getInt(PrefKeys.KEY_VOLUME, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);

        try {

            // -1 means no choice was saved, and the default ringtone plays, as it does for a
            // position that ringtoneUris no longer holds. Any other value is a position in
            // ringtoneUris, built by the same ringtone query the settings screen lists.
            int selectedRingtone = prefs.getInt(PrefKeys.KEY_RINGTONE, -1);
            Uri ringtoneUri;
            if (selectedRingtone == -1 || selectedRingtone >= ringtoneUris.size()) {
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            } else {
                ringtoneUri = ringtoneUris.get(selectedRingtone);
            }

            // A player is created only when none exists, and alarmOn is set only here after start.
            // A failure below therefore leaves alarmOn false, and the next loud reading tries
            // again.
            if (player == null) {
                player = MediaPlayer.create(getApplicationContext(), ringtoneUri);
                player.setLooping(true);
                player.start();
                alarmOn = true;
            }

        } catch (Exception e) {
            // Any exception from the lookup or the player is printed and swallowed, so the polling
            // loop keeps running.
            e.printStackTrace();
        }
    }

    private void stopAlarm() {
        player.stop();
        player.release();
        player = null;
        alarmOn = false;

    }

    /**
     * Requires openCamera to have succeeded, since cameraParams is null otherwise. Fresh
     * parameters are read before torch mode is set, and the torch is paired with starting the
     * preview.
     */
    private void enableTorch() {
        if (!torchOn && camera != null && cameraParams != null) {
            cameraParams = camera.getParameters();
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParams);
            camera.startPreview();
            torchOn = true;
        }

    }

    private void disableTorch() {
        // Mirror of enableTorch: runs only while the torch is on, then sets flash off and stops
        // the preview.
        if (torchOn && camera != null && cameraParams != null) {
            cameraParams = camera.getParameters();
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParams);
            camera.stopPreview();
            torchOn = false;
        }
    }

    /**
     * Opens the camera only once per service instance. On failure the error is logged and camera
     * stays null, which turns the torch methods into no-ops.
     */
    private void openCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                cameraParams = camera.getParameters();
            } catch (RuntimeException e) {
                Log.e("Camera Error. Failed to Open. Error: ", e.getMessage());
            }
        }
    }


    /**
     * Appends one entry per ringtone row, in cursor order, which is the same order the settings
     * screen lists. Each URI is the row's base URI string, a slash and the row id.
     */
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

    Runnable restartTask = new RestartRunnable();

    /**
     * Restarts the loop through startMonitoring, which also starts the meter and reacquires the
     * wake lock if needed.
     */
    class RestartRunnable implements Runnable {
        public void run() {
            startMonitoring();
        }
    }
}
