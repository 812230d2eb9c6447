/*
 * Checks connectivity for the device-check step with five probes on the main thread. check()
 * reposts itself every 200 ms while percent climbs 0, 25, 50, 75, 100. Success comes after about
 * 800 ms, with the connection type reported just before it.
 */
package com.lorlavio.liveroom.activity.detect.detector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.lorlavio.liveroom.activity.detect.IDeviceDetect;

/** Checks the connection five times, 200 ms apart, reporting 0..100 %; a lost connection ends it with onNetworkError. */
public class NetworkDetector implements IDeviceDetect.Detector {

    private final ConnectivityManager connectivity;
    private final IDeviceDetect.UI ui;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reset by start(). A lost connection stops the chain before it reaches 100.
     */
    private int percent;

    public <A extends Context & IDeviceDetect.UI> NetworkDetector(A activity) {
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ui = activity;
    }

    @Override
    public void start() {
        pause();
        percent = 0;
        handler.post(this::check);
    }

    @Override
    public void pause() {
        // Removing callbacks ends the chain. start() calls this first, so two chains never run at
        // once.
        handler.removeCallbacksAndMessages(null);
    }

    private void check() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            ui.onNetworkError();
            return;
        }
        ui.onProgress(percent);
        if (percent < 100) {
            percent += 25;
            handler.postDelayed(this::check, 200);
        } else {
            ui.onReport("networkType", info.getTypeName());
            ui.onDetectSuccess();
        }
    }
}
