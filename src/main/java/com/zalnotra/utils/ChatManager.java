package com.zalnotra.utils;

import com.talkcloud.room.TKRoomManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends chat messages into the room.
 */
public class ChatManager {

    private static final ChatManager instance = new ChatManager();

    public static ChatManager getInstance() {
        return instance;
    }

    /** An image message to everyone in the room: the picture's server path and its storage base. */
    public void sendImageMessage(String swfPath, String cosPath) {
        Map<String, Object> extension = new HashMap<>();
        extension.put("type", 0);
        extension.put("msgtype", "onlyimg");
        extension.put("swfpath", swfPath);
        extension.put("cospath", cosPath);
        TKRoomManager.getInstance().sendMessage("", "__all", extension);
    }
}
