// Stand-in for the classroom SDK's document upload (not served): instead of posting to the
// room's file server it stores the file in the local uploads folder (system property
// talkcloud.uploads, by default talkcloud-uploads in the app's files dir), a folder per room, and
// answers later on the main thread with its swfpath and cospath, as the server does.
package com.classroomsdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalnotra.plusfunction.TKPluginsManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadFile {

    public interface onUploadListener {
        void onUploadSuccess(JSONObject object);
    }

    private String url;
    private String path;
    private String serial;
    private onUploadListener listener;

    public static File uploadsDir() {
        String dir = System.getProperty("talkcloud.uploads");
        return dir != null ? new File(dir) : new File(TKPluginsManager.getInstance().getContext().getFilesDir(), "talkcloud-uploads");
    }

    /** Copies the file into the room's folder. */
    public static File store(String serial, String path) throws IOException {
        File roomDir = new File(uploadsDir(), serial);
        roomDir.mkdirs();
        File stored = new File(roomDir, new File(path).getName());
        Files.copy(new File(path).toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return stored;
    }

    public void UploadOperation(String url) {
        this.url = url;
    }

    /** compress and fileType (1 chat, 2 other) are options of the server's. */
    public void packageFile(String path, String serial, String peerId, String nickName, int compress, int fileType) {
        this.path = path;
        this.serial = serial;
    }

    public void setOnUploadListener(onUploadListener listener) {
        this.listener = listener;
    }

    public void start() {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                File stored = store(serial, path);
                listener.onUploadSuccess(new JSONObject().put("result", 0)
                        .put("swfpath", "/" + serial + "/" + stored.getName())
                        .put("cospath", uploadsDir().toURI().toString()));
            } catch (IOException | JSONException | RuntimeException e) {
                Log.e("UploadFile", "upload to " + url + " failed: " + path, e);
            }
        });
    }
}
