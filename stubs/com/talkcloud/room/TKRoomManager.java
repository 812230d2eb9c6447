// Stand-in for the live classroom SDK's room manager (not served): a plain local room
// service. It holds the rooms listed in the system property talkcloud.rooms (comma-separated
// serials) and keeps what the room receives (files, chat, questions, published messages) in order.
package com.talkcloud.room;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TKRoomManager {
    private static final TKRoomManager instance = new TKRoomManager();

    public final List<String> received = new ArrayList<>();
    private RoomUser mySelf = new RoomUser("", "", -1);
    private JSONObject roomProperties = new JSONObject();

    public static TKRoomManager getInstance() {
        return instance;
    }

    public RoomUser getMySelf() {
        return mySelf;
    }

    /** Who enters next: the user a join is being prepared for. */
    public void setMySelf(RoomUser user) {
        mySelf = user;
    }

    /** The joined room's properties ("serial"); empty outside a room. */
    public JSONObject getRoomProperties() {
        return roomProperties;
    }

    /** Enters a room this service holds; false for a serial it doesn't know. */
    public boolean joinRoom(String serial) {
        leaveRoom();
        if (serial == null || !Arrays.asList(System.getProperty("talkcloud.rooms", "").split(",")).contains(serial)) {
            return false;
        }
        roomProperties = new JSONObject(Collections.singletonMap("serial", serial));
        return true;
    }

    public void leaveRoom() {
        roomProperties = new JSONObject();
    }

    public int pubMsg(String msgName, String msgId, String toId, Object data, boolean save,
                      String associatedMsgId, String associatedUserId) {
        received.add("pubMsg " + msgName + " id=" + msgId + " to=" + toId + " save=" + save
                + " associated=" + associatedMsgId + "/" + associatedUserId + " " + data);
        return 0;
    }

    public int sendMessage(String message, String toId, Map<String, Object> extension) {
        received.add("chat from " + mySelf.getNickName() + " to=" + toId + " " + message + " " + extension);
        return 0;
    }

    @Override
    public String toString() {
        return "room " + roomProperties.optString("serial", "(none)") + ", me " + mySelf + ", received " + received.size()
                + (received.isEmpty() ? "" : ":\n  " + String.join("\n  ", received));
    }
}
