/*
 * Tests the microphone by recording 16-bit mono at 8 kHz and polling the level on the main thread.
 * start() releases any earlier recorder, checks the permission, then creates and starts an
 * AudioRecord and posts listen(). listen() reads one block, reports its level and reposts itself
 * every 100 ms. This continues until pause() removes the callbacks and releases the recorder.
 */
package com.lorlavio.liveroom.activity.detect.detector;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.lorlavio.liveroom.activity.detect.IDeviceDetect;

/** Records from the microphone and reports its level ten times a second: dB of the mean power of 100 ms of samples. */
public class MicrophoneDetector implements IDeviceDetect.Detector {

    private static final int RATE = 8000;

    private final Context context;
    private final IDeviceDetect.UI ui;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each read takes 800 samples, which is 100 ms at 8000 Hz.
     */
    private final short[] buffer = new short[RATE / 10];
    private AudioRecord record;

    public MicrophoneDetector(Context context, IDeviceDetect.UI ui) {
        this.context = context;
        this.ui = ui;
    }

    @Override
    public void start() {
        pause();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ui.onDetectFailure();
            return;
        }
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, RATE * 2);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            record = null;
            ui.onDetectFailure();
            return;
        }
        record.startRecording();
        ui.onDetectSuccess();
        handler.post(this::listen);
    }

    @Override
    public void pause() {
        // Callbacks are removed before the recorder is released, so no pending listen() reads a
        // released recorder.
        handler.removeCallbacksAndMessages(null);
        if (record != null) {
            record.stop();
            record.release();
            record = null;
        }
    }

    private void listen() {
        // Only a positive read count is measured. The level is 10·log10 of the mean square, so
        // samples all at ±1000 give 60.
        int read = record.read(buffer, 0, buffer.length);
        if (read > 0) {
            double power = 0;
            for (int i = 0; i < read; i++) {
                // Each square is at most 32768 squared, which fits in an int before it is added to
                // the double.
                power += buffer[i] * buffer[i];
            }
            // Silence gives log10(0) = -Infinity, which the screen shows as 0.
            ui.onListenVoice((int) (10 * Math.log10(power / read)));
        }
        handler.postDelayed(this::listen, 100);
    }
}
