// Stand-in for the classroom module's RoomClient (not served), with no video server: checks the join
// parameters, asks for camera and microphone where a live room needs them, joins the local room
// service (TKRoomManager) and tells the registered MeetingNotify and JoinmeetingCallBack.
// kickOut and classDismiss are where the room service's notices arrive.
package com.zalnotra.room;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.classroomsdk.manage.WhiteBoardConfig;
import com.talkcloud.room.RoomUser;
import com.talkcloud.room.TKRoomManager;
import com.zalnotra.interfaces.JoinmeetingCallBack;
import com.zalnotra.interfaces.MeetingNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RoomClient {
    public static final int ROOM_NOT_EXIST = 4007;
    /** The host of the room's web and file server. */
    public static String webServer;

    private static final RoomClient instance = new RoomClient();
    private MeetingNotify notify;
    private JoinmeetingCallBack callBack;
    private Map<String, Object> pendingJoin;

    public static RoomClient getInstance() {
        return instance;
    }

    public void regiestInterface(MeetingNotify notify, JoinmeetingCallBack callBack) {
        this.notify = notify;
        this.callBack = callBack;
    }

    /** A live room: my camera and microphone are on where allowed; the others are asked for first. */
    public void joinRoom(Activity activity, Map<String, Object> params) {
        RoomUser me = prepare(params);
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        me.setHasVideo(!missing.contains(Manifest.permission.CAMERA));
        me.setHasAudio(!missing.contains(Manifest.permission.RECORD_AUDIO));
        if (missing.isEmpty()) {
            checkPermissionsFinishJoinRoom(activity);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        }
    }

    /** A recorded class: no camera or microphone. */
    public void joinPlayBackRoom(Activity activity, Map<String, Object> params) {
        prepare(params);
        checkPermissionsFinishJoinRoom(activity);
    }

    private RoomUser prepare(Map<String, Object> params) {
        pendingJoin = params;
        Object role = params.get("userrole");
        RoomUser me = new RoomUser(String.valueOf(params.get("userid")), Objects.toString(params.get("nickname"), ""),
                role instanceof Integer ? (Integer) role : -1);
        TKRoomManager.getInstance().setMySelf(me);
        return me;
    }

    /** Finishes the join that waits for the permission answers. */
    public void checkPermissionsFinishJoinRoom(Activity activity) {
        Map<String, Object> params = pendingJoin;
        pendingJoin = null;
        if (params == null) {
            return;
        }
        Object serial = params.get("serial");
        boolean joined = TKRoomManager.getInstance().joinRoom(serial == null ? null : String.valueOf(serial));
        if (callBack != null) {
            callBack.callBack(joined ? 0 : ROOM_NOT_EXIST);
        }
        if (joined) {
            webServer = (String) params.get("host");
            Object port = params.get("port");
            WhiteBoardConfig.getsInstance().setFileServerPort(port instanceof Integer ? (Integer) port : 443);
            if (notify != null) {
                notify.joinRoomComplete();
            }
        }
    }

    /** The room service puts me out of the room. */
    public void kickOut(int errorType, String msg) {
        TKRoomManager.getInstance().leaveRoom();
        if (notify != null) {
            notify.onKickOut(errorType, msg);
        }
    }

    /** The teacher dismisses the class. */
    public void classDismiss() {
        RoomSession.isClassBegin = false;
        if (notify != null) {
            notify.onClassDismiss();
        }
    }
}
