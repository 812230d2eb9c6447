/*
 * Joins classroom room 1001 through RoomClient as user s1 with role 2, creates test files in the
 * activity's files folder, and passes them one step at a time to TKFilePickerManager's upload
 * methods. step() prints for each call the newest toast if one appeared, otherwise the first
 * message the room received during the call, otherwise "nothing". Finally the room manager is
 * printed and the room's uploads folder is listed with file sizes, and with image dimensions for
 * JPEGs.
 */
package com.zalnotra.utils;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.classroomsdk.manage.SharePadMgr;
import com.classroomsdk.utils.UploadFile;
import com.talkcloud.room.TKRoomManager;
import com.zalnotra.room.RoomClient;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Joins room 1001 of the local classroom service and uploads files made here through TKFilePickerManager. */
@RunWith(RobolectricTestRunner.class)
public class UploadsExample {

    public static void main(String[] args) {
        // The property names the same room as the serial used to join.
        System.setProperty("talkcloud.rooms", "1001");
        System.exit(new JUnitCore().run(UploadsExample.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Unlike Runnable, this lets step lambdas throw checked exceptions.
     */
    interface Step {
        void run() throws Exception;
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Camera and microphone are granted before joining.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Map<String, Object> join = new HashMap<>();
        join.put("serial", "1001");
        join.put("userid", "s1");
        join.put("nickname", "Lily");
        join.put("userrole", 2);
        RoomClient.getInstance().joinRoom(activity, join);

        File dir = activity.getFilesDir();
        // 2048 bytes for the PDF, 1024 bytes for the EXE, and 21 << 20 = 22020096 bytes (21 MiB)
        // for the video.
        File pdf = sized(new File(dir, "lesson.pdf"), 2048);
        File exe = sized(new File(dir, "setup.exe"), 1024);
        File big = sized(new File(dir, "lecture.mp4"), 21 << 20);
        File photo = new File(dir, "board.jpg");
        // The source for the camera and album steps is a 1600x1200 JPEG.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", photo);

        TKFilePickerManager manager = new TKFilePickerManager(activity, null);
        step("course file", () -> manager.uploadFile(TKFilePickerManager.REQ_ANY, uris(pdf)));
        step("unsupported file", () -> manager.uploadFile(TKFilePickerManager.REQ_ANY, uris(exe)));
        step("file over the size limit", () -> manager.uploadFile(TKFilePickerManager.REQ_ANY, uris(big)));
        step("camera photo", () -> {
            manager.takePhoto();
            // Puts the photo where the camera would have written it. Files.copy without
            // REPLACE_EXISTING throws if tempFile already exists.
            Files.copy(photo.toPath(), TKFilePickerManager.tempFile.toPath());
            // The camera case reads no picked URIs, so the list is empty.
            manager.uploadFile(TKFilePickerManager.REQ_CAMERA, Collections.emptyList());
        });
        step("album image to chat", () -> manager.uploadAlbumImage(uris(photo), TKFilePickerManager.CHAT_SELECT_IMAGE));
        step("to a question", () -> manager.uploadAlbumImage(uris(photo), TKFilePickerManager.QUESTION_SELECT_IMAGE));
        step("to the small whiteboard", () -> manager.uploadAlbumImage(uris(photo), TKFilePickerManager.WHITEBOARD_SELECT_IMAGE));
        step("as a course file", () -> manager.uploadAlbumImage(uris(photo), TKFilePickerManager.COURSE_SELECT_IMAGE));
        // The two whiteboard steps differ only in this flag.
        SharePadMgr.isRecycle = true;
        step("to the collected whiteboard", () -> manager.uploadAlbumImage(uris(photo), TKFilePickerManager.WHITEBOARD_SELECT_IMAGE));

        System.out.println(TKRoomManager.getInstance() + "\nuploads folder " + UploadFile.uploadsDir() + ":");
        for (File f : new File(UploadFile.uploadsDir(), "1001").listFiles()) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Only the image bounds are decoded, not pixels, to read the dimensions.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), size);
            System.out.println("  " + f.getName() + " " + f.length() + " bytes" + (f.getName().endsWith(".jpg") ? ", " + size.outWidth + "x" + size.outHeight : ""));
        }
    }

    private static void step(String name, Step step) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        // Read live after the step, so additions made during it show up past the saved count.
        List<String> received = TKRoomManager.getInstance().received;
        int count = received.size();
        step.run();
        // Runs posted work so toasts and room messages from the step are in place.
        shadowOf(Looper.getMainLooper()).idle();
        // A new toast wins over room messages, and only the first message received during the step
        // is shown.
        System.out.println(name + ": " + (ShadowToast.shownToastCount() > toasts ? "toast " + ShadowToast.getTextOfLatestToast()
                : received.size() > count ? "room received " + received.get(count) : "nothing"));
    }

    private static List<Uri> uris(File file) {
        // A one-element list, as a picker returning a single file would give.
        return Collections.singletonList(Uri.fromFile(file));
    }

    private static File sized(File file, long size) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength grows or truncates the file to exactly `size` bytes without writing any
            // content.
            out.setLength(size);
        }
        return file;
    }
}
