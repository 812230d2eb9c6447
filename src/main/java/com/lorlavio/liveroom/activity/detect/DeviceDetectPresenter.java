/*
 * Runs the device check through five steps in the flipper's order and records whether each of the
 * first four passed. Every step change goes through go(). go() pauses the leaving step's detector,
 * moves the screen, and then either starts the new step's detector, prepares the voice step or
 * shows the combined result. Detectors sit in an array indexed by step; only the microphone's is
 * created here, and the others arrive through setDetector.
 */
package com.lorlavio.liveroom.activity.detect;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.lorlavio.liveroom.R;
import com.lorlavio.liveroom.activity.detect.detector.MicrophoneDetector;

/** Steps 0 network, 1 camera, 2 microphone, 3 voice, 4 result (the flipper's order): results and detectors. */
public class DeviceDetectPresenter implements IDeviceDetect.Presenter {

    private static final int TOTAL_STEP = 5;
    private static final int VOICE = 3;
    private static final int RESULT = 4;

    private final IDeviceDetect.UI ui;
    private final Context context;
    private final IDeviceDetect.Detector[] detectors = new IDeviceDetect.Detector[TOTAL_STEP];
    /**
     * Holds one flag for each checked step 0..3 and none for the result step. Flags never set
     * count as failed.
     */
    private final boolean[] passed = new boolean[RESULT];
    private int current;

    public DeviceDetectPresenter(IDeviceDetect.UI ui, Context context) {
        this.ui = ui;
        this.context = context;
        detectors[2] = new MicrophoneDetector(context, ui);
    }

    @Override
    public void nextStep() {
        go(current + 1, true);
    }

    @Override
    public void lastStep() {
        go(current - 1, false);
    }

    @Override
    public void showIndex(int index) {
        go(index, false);
    }

    @Override
    public void setPassed(boolean passed) {
        setDetectPassed(passed);
        nextStep();
    }

    @Override
    public void setDetectPassed(boolean passed) {
        // Ignored on the result step, which has no flag of its own.
        if (current < RESULT) {
            this.passed[current] = passed;
            ui.updateProgress(current, TOTAL_STEP, passed);
        }
    }

    @Override
    public void restartCurrent() {
        // Pausing first means the detector restarts from a stopped state.
        pauseDetect();
        tryStartDetect();
    }

    @Override
    public void tryStartDetect() {
        // Steps with no detector set do nothing here.
        if (detectors[current] != null) {
            detectors[current].start();
        }
    }

    @Override
    public void pauseDetect() {
        if (detectors[current] != null) {
            detectors[current].pause();
        }
    }

    @Override
    public void setDetector(int step, IDeviceDetect.Detector detector) {
        detectors[step] = detector;
    }

    @Override
    public IDeviceDetect.Detector getDetector(int step) {
        return detectors[step];
    }

    @Override
    public void updateParam(String key, Object value) {
        Log.i("DeviceDetect", key + " = " + value);
    }

    @Override
    public void onNetworkError() {
        setDetectPassed(false);
        ui.showToast(context.getString(R.string.detect_network_error));
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // When the screen is destroyed, the current step's detector is paused.
        if (event == Lifecycle.Event.ON_DESTROY) {
            pauseDetect();
        }
    }

    /** Leaves the current step (its detector paused) for step; the voice step waits for a tap to play. */
    private void go(int step, boolean animated) {
        // Out-of-range or unchanged steps are ignored, so lastStep on step 0 and nextStep on the
        // result do nothing. Because current starts at 0, step 0's detector runs only through
        // tryStartDetect.
        if (step < 0 || step > RESULT || step == current) {
            return;
        }
        pauseDetect();
        current = step;
        if (animated) {
            ui.showNext();
        } else {
            ui.showIndex(step);
        }
        if (step == RESULT) {
            boolean all = true;
            // The result passes only if all four flags are true, so a single failed camera step
            // makes it false.
            for (boolean p : passed) {
                all &= p;
            }
            // Reported as step 4 of 5, which ProgressUI treats as the last step and uses to fill
            // the result page.
            ui.updateProgress(RESULT, TOTAL_STEP, all);
        } else if (step == VOICE) {
            ui.onVoiceInitUI(true);
        } else {
            tryStartDetect();
        }
    }
}
