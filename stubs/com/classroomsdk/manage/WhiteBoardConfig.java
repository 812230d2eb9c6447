// Stand-in for the classroom SDK's whiteboard configuration (not served): the room's file
// server port, and course file uploads, stored in the local uploads folder (see UploadFile).
package com.classroomsdk.manage;

import android.util.Log;

import com.classroomsdk.utils.UploadFile;
import com.talkcloud.room.TKRoomManager;

import java.io.File;
import java.io.IOException;

public class WhiteBoardConfig {
    private static final WhiteBoardConfig instance = new WhiteBoardConfig();
    private int fileServerPort = 443;

    public static WhiteBoardConfig getsInstance() {
        return instance;
    }

    public int getFileServerPort() {
        return fileServerPort;
    }

    public void setFileServerPort(int port) {
        fileServerPort = port;
    }

    /** Adds a course file to the room's files. */
    public void uploadRoomFile(String serial, String filePath, boolean isClassBegin, int fileType) {
        try {
            File stored = UploadFile.store(serial, filePath);
            TKRoomManager.getInstance().received.add("course file " + stored.getName() + " (" + stored.length()
                    + " bytes, type " + fileType + ", class begun " + isClassBegin + ") at " + stored);
        } catch (IOException e) {
            Log.e("WhiteBoardConfig", "upload failed: " + filePath, e);
        }
    }
}
