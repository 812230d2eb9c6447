// Stand-in for the classroom module's live-class web API (not served): questions go to the local
// room service (TKRoomManager) instead of the room's web server.
package com.zalnotra.ui.live.helper;

import com.talkcloud.room.TKRoomManager;

public class TKLiveApi {
    private static final TKLiveApi instance = new TKLiveApi();

    public static TKLiveApi getInstance() {
        return instance;
    }

    /** Asks the teacher a question; type 1 is text, 2 a picture (its server path). */
    public void requestAskQuestion(String content, int type) {
        TKRoomManager.getInstance().received.add("question (type " + type + ") from "
                + TKRoomManager.getInstance().getMySelf().getNickName() + ": " + content);
    }
}
