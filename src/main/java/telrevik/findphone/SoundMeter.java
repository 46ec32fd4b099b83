package telrevik.findphone;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the microphone's sound level. The recording itself is discarded.
 */
public class SoundMeter {
    /**
     * getMaxAmplitude() runs from 0 to 32767, so full scale reads a little above 12 and
     * mark_SensorService's threshold 8 lies at two thirds of it.
     */
    private static final double AMPLITUDE_PER_LEVEL = 2700.0;
    private MediaRecorder recorder;

    public void start() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile("/dev/null");
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e("SoundMeter", "Microphone failed to prepare", e);
            recorder.release();
            recorder = null;
            return;
        }
        recorder.start();
    }

    public void stop() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * The loudest level since the last reading, 0 when not started.
     */
    public double getAmplitude() {
        if (recorder == null) {
            return 0;
        }
        return recorder.getMaxAmplitude() / AMPLITUDE_PER_LEVEL;
    }
}
