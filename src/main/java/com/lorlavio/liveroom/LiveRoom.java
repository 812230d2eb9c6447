package com.lorlavio.liveroom;

import android.app.Activity;
import android.content.Intent;

import com.lorlavio.liveroom.activity.detect.DeviceDetectActivity;

/** The live room's entry: a join waits for the device check, which continues it or drops it. */
public final class LiveRoom {

    private static final LiveRoom INSTANCE = new LiveRoom();

    private Runnable pendingJoin;

    private LiveRoom() {
    }

    public static LiveRoom getInstance() {
        return INSTANCE;
    }

    public LiveRoomBrand getBrand() {
        return LiveRoomBrand.DEFAULT;
    }

    /** Holds join back and opens the device check; the check runs it through continueJoinRoom(). */
    public void joinRoom(Activity activity, Runnable join) {
        pendingJoin = join;
        activity.startActivity(new Intent(activity, DeviceDetectActivity.class));
    }

    public void continueJoinRoom() {
        Runnable join = pendingJoin;
        pendingJoin = null;
        if (join != null) {
            join.run();
        }
    }
}
