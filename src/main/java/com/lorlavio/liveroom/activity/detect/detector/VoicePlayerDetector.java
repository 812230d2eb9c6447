package com.lorlavio.liveroom.activity.detect.detector;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.lorlavio.liveroom.R;
import com.lorlavio.liveroom.activity.detect.IDeviceDetect;

import java.io.IOException;
import java.util.Random;

/** Plays one of three sounds (0 dog, 1 bird, 2 music) at random; a pick passes if it names the one played. */
public class VoicePlayerDetector implements IDeviceDetect.Detector {

    private static final int[] SOUNDS = {R.raw.dog, R.raw.bird, R.raw.music};

    private final Context context;
    private final IDeviceDetect.UI ui;
    private final Random random = new Random();
    private MediaPlayer player;
    private int played = -1;

    public VoicePlayerDetector(Context context, IDeviceDetect.UI ui) {
        this.context = context;
        this.ui = ui;
    }

    @Override
    public void start() {
        if (player != null) {
            // A replay: the screen keeps its playing state until the new sound ends.
            player.release();
        }
        played = random.nextInt(SOUNDS.length);
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            ui.hideLoading();
            mp.start();
        });
        player.setOnCompletionListener(mp -> pause());
        ui.showLoading();
        try {
            player.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + SOUNDS[played]));
            player.prepareAsync();
        } catch (IOException e) {
            pause();
        }
    }

    /** Stops and releases the player; the screen hears that playback is over. */
    @Override
    public void pause() {
        if (player != null) {
            player.release();
            player = null;
            ui.hideLoading();
            ui.onPlayCompleted();
        }
    }

    @Override
    public void setSelectIndex(int index) {
        ui.onClickVoiceIndex(index, index == played);
    }
}
