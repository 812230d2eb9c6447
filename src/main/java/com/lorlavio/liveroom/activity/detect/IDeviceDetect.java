package com.lorlavio.liveroom.activity.detect;

import androidx.lifecycle.LifecycleEventObserver;

/** The device check: the screen (UI, which the detectors report to), its presenter and the detectors. */
public interface IDeviceDetect {

    interface UI {
        void showNext();
        void showIndex(int index);
        /** Step step of totalStep has a result: passed or not (the last step: all passed). */
        void updateProgress(int step, int totalStep, boolean success);
        void showToast(String msg);
        void showLoading();
        void hideLoading();
        void onListenVoice(int db);
        /** A sound was picked (0 dog, 1 bird, 2 music); isPass: it is the one played. */
        void onClickVoiceIndex(int index, boolean isPass);
        void onPlayCompleted();
        /** Resets the voice step's options; isPass shows the guide to tap play. */
        void onVoiceInitUI(boolean isPass);
        void onDetectSuccess();
        void onDetectFailure();
        void onCameraRatioChanged(int width, int height);
        void onSizeChanged(int width, int height);
        void onProgress(int percent);
        void onNetworkError();
        void onReport(String key, Object value);
    }

    interface Presenter extends LifecycleEventObserver {
        void nextStep();
        void lastStep();
        /** Sets the current step's result and moves on. */
        void setPassed(boolean passed);
        void showIndex(int index);
        void restartCurrent();
        void tryStartDetect();
        void pauseDetect();
        void setDetector(int step, Detector detector);
        Detector getDetector(int step);
        /** Sets the current step's result and stays. */
        void setDetectPassed(boolean passed);
        void updateParam(String key, Object value);
        void onNetworkError();
    }

    /** One step's check, started and paused by the presenter; it reports to the UI. */
    interface Detector {
        void start();
        void pause();
        /** A pick on the step (the voice check's sounds); other checks take none. */
        default void setSelectIndex(int index) {
        }
    }
}
