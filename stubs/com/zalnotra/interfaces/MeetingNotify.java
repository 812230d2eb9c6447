// Stand-in for the classroom module's room notices (not served): what the room tells the app.
package com.zalnotra.interfaces;

public interface MeetingNotify {
    void onRoomDestroy();

    void onKickOut(int errorType, String msg);

    void onWarning(int message);

    void onClassDismiss();

    void onClassBegin();

    void onCameraDidOpenError();

    void onEnterRoomFailed(int error, String msg);

    void joinRoomComplete();

    void onLeftRoomComplete();

    void onOpenEyeProtection(boolean isOpen);
}
