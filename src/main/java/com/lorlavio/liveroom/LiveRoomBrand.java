package com.lorlavio.liveroom;

import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

/** The brand a live room is shown under: the device check's theme and welcome title. */
public enum LiveRoomBrand {
    DEFAULT(R.style.LiveRoomDeviceDetectTheme, R.string.detect_welcome_title);

    @StyleRes
    public final int theme;
    @StringRes
    public final int welcomeTitle;

    LiveRoomBrand(int theme, int welcomeTitle) {
        this.theme = theme;
        this.welcomeTitle = welcomeTitle;
    }
}
