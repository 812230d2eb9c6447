package com.lorlavio.liveroom.extension;

import android.os.SystemClock;
import android.view.View;

/** A click listener that drops taps coming less than MIN_INTERVAL ms after the last one it let through. */
public abstract class DeduplicateClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL = 500;

    private long lastClickTime = -MIN_INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onValidClick(v);
    }

    public abstract void onValidClick(View v);
}
