/*
 * Runs mark_SensorService under Robolectric with a shadowed microphone whose amplitude each test
 * sets, then advances the main looper in 300 ms steps so the service polls it. Each test edits the
 * preferences file first if it needs to, starts the service through start(), and checks the
 * service's camera, its static player, the latest wake lock and the recorder's state. start()
 * keeps the controller, so tearDown can destroy the service. The microphone's fields are static,
 * so hear() sets the next amplitude and clears the read count before each step.
 */
package telrevik.findphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorServiceTest.Microphone.class)
public class SensorServiceTest {
    /**
     * Full scale and exactly the service's threshold 8 on SoundMeter's scale.
     */
    static final int LOUD = 32767, AT_THRESHOLD = 21600;

    /**
     * The device's microphone: a reading returns the loudest amplitude since the last one.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static so tests can set and read them without the shadow instance; they carry over
         * between tests, which is why hear() sets both before each step.
         */
        static int amplitude, reads;

        @Implementation
        protected int getMaxAmplitude() {
            reads++;
            int loudest = amplitude;
            // Clearing after the read means a 0 found after a step shows the service polled during
            // it.
            amplitude = 0;
            return loudest;
        }
    }

    /**
     * A camera that another app holds: opening it fails.
     */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Makes the service's camera open fail, so a test can check that the alarm still works
            // without a camera.
            throw new RuntimeException("Camera in use");
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<mark_SensorService> controller;

    @Before
    public void setUp() {
        // The alarm plays the default or saved ringtone, which needs the media store and playable
        // sources registered before any loud sound.
        TestRingtones.install();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private SharedPreferences.Editor prefs() {
        // This is the file, named after the package, that the service reads its settings from;
        // edits are committed before start() so the service sees them.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit();
    }

    private mark_SensorService start() {
        // Flags 0 and start id 1; a later start command in a test uses a higher id.
        controller = Robolectric.buildService(mark_SensorService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private static void hear(int amplitude) {
        Microphone.amplitude = amplitude;
        Microphone.reads = 0;
        // One 300 ms step of the main looper, the interval at which the first test checks the
        // service polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static boolean torchOn(Camera camera) {
        // The torch counts as on only with torch flash mode and a running preview together.
        return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode())
                && shadowOf(camera).isPreviewing();
    }

    @Test
    public void startCommandOpensCameraHoldsWakeLockAndReadsEvery300ms() {
        assertNotNull(start().camera);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        hear(1);
        // The amplitude was read and cleared, so the service polled within the first 300 ms and
        // again within the next.
        assertEquals(0, Microphone.amplitude);
        hear(1);
        assertEquals(0, Microphone.amplitude);
    }

    @Test
    public void laterStartCommandKeepsOneLoopMicrophoneAndWakeLock() {
        mark_SensorService service = start();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Taken before the second start command, so that after destroy the test checks the
        // recorder the first start made.
        MediaRecorder microphone = ReflectionHelpers.getField(service.noiseMeter, "recorder");
        controller.startCommand(0, 2);
        hear(LOUD);
        // One read in 300 ms means the second start command added no second polling loop.
        assertEquals(1, Microphone.reads);
        assertTrue(mark_SensorService.player.isPlaying());
        controller.destroy();
        assertFalse(wakeLock.isHeld());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microphone).getState());
    }

    @Test
    public void loudSoundTogglesTorchAndLoopingAlarmAtSavedVolume() {
        prefs().putInt(PrefKeys.KEY_VOLUME, 7).commit();
        mark_SensorService service = start();
        hear(LOUD);
        assertTrue(torchOn(service.camera));
        MediaPlayer alarm = mark_SensorService.player;
        assertTrue(alarm.isPlaying() && alarm.isLooping());
        assertEquals(TestRingtones.source(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                shadowOf(alarm).getDataSource());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A second loud sound switches torch and alarm off again, and the player field is cleared,
        // not just stopped.
        hear(LOUD);
        assertFalse(torchOn(service.camera));
        assertNull(mark_SensorService.player);
    }

    @Test
    public void levelOfExactly8TriggersNothing() {
        mark_SensorService service = start();
        // 21600 / 2700 is exactly 8.0, and the service acts only above that level.
        hear(AT_THRESHOLD);
        assertFalse(torchOn(service.camera));
        assertNull(mark_SensorService.player);
    }

    @Test
    public void flashOffLeavesTorchAndSavedRingtoneAlarms() {
        // Ringtone 1 is TestRingtones' second entry, so its media-store URI becomes the alarm's
        // source.
        prefs().putBoolean(PrefKeys.KEY_FLASH, false).putInt(PrefKeys.KEY_RINGTONE, 1).commit();
        mark_SensorService service = start();
        hear(LOUD);
        assertFalse(torchOn(service.camera));
        assertEquals(TestRingtones.source(TestRingtones.uri(1)),
                shadowOf(mark_SensorService.player).getDataSource());
    }

    @Test
    @Config(shadows = {Microphone.class, BusyCamera.class})
    public void cameraThatFailedToOpenLeavesTorchAndAlarmStillPlays() {
        assertNull(start().camera);
        hear(LOUD);
        assertTrue(mark_SensorService.player.isPlaying());
    }

    @Test
    public void destroyReleasesCameraStopsAlarmAndListeningAndFreesWakeLock() {
        mark_SensorService service = start();
        hear(LOUD);
        Camera camera = service.camera;
        MediaPlayer alarm = mark_SensorService.player;
        MediaRecorder microphone = ReflectionHelpers.getField(service.noiseMeter, "recorder");
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(alarm.isPlaying());
        assertNull(mark_SensorService.player);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microphone).getState());
        // A zero next-task time means no polling is still queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
