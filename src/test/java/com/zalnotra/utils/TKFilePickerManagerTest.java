/*
 * Robolectric tests of TKFilePickerManager. Uploads are checked for extension and for size against
 * the talkcloud.coursemaxsize property, and album images are routed to chat, question or
 * whiteboard messages by request constant. Picked content is copied into the cache directory, and
 * activity results become callback events. Messages the room would send are read back as strings
 * from TKRoomManager's received list, and callbacks are logged in events. A join through
 * RoomClient sets the room, user id, nickname and role those messages carry, and the role decides
 * which whiteboard message is sent.
 */
package com.zalnotra.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.classroomsdk.manage.SharePadMgr;
import com.talkcloud.room.TKRoomManager;
import com.zalnotra.room.RoomClient;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.*;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TKFilePickerManagerTest {
    /**
     * Callback log in arrival order, compared as a whole in the last test.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private TKFilePickerManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        manager = new TKFilePickerManager(activity, new TKFilePickerManager.Callback() {
            public void onPicked(int type, int resultCode, List<Uri> uris) {
                events.add("picked " + type + " " + uris);
            }

            public void onCancel(int type, int resultCode) {
                events.add("cancel " + type);
            }
        });
    }

    /**
     * Creates a file of exactly size bytes in the files directory and wraps its URI in a one-item
     * list.
     */
    private List<Uri> file(String name, long size) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return Collections.singletonList(Uri.fromFile(file));
    }

    private String lastReceived() {
        // Runs pending main-looper tasks before reading, then returns the newest message.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> received = TKRoomManager.getInstance().received;
        return received.get(received.size() - 1);
    }

    private void join(int role) {
        RoomClient.getInstance().joinRoom(activity, Map.of("serial", "1001", "userid", "s1", "nickname", "Lily", "userrole", role));
    }

    @Test
    public void uploadsCheckTypeAndSizeAndRouteAlbumImages() throws Exception {
        // Room 1001 is listed and the course limit is 1 MB.
        System.setProperty("talkcloud.rooms", "1001");
        System.setProperty("talkcloud.coursemaxsize", "1");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        join(2);
        try {
            // Exactly 1 MB (1048576 bytes) is accepted as a course file.
            manager.uploadFile(TKFilePickerManager.REQ_ANY, file("limit.pdf", 1 << 20));
            assertTrue(lastReceived().startsWith("course file limit.pdf (1048576 bytes"));
            // An .exe is rejected with the unsupported-type toast.
            manager.uploadFile(TKFilePickerManager.REQ_ANY, file("setup.exe", 10));
            assertEquals("不支持改类型", ShadowToast.getTextOfLatestToast());
            // A content provider that reports a MIME type with no file extension known for it.
            ShadowContentResolver.registerProviderInternal("picker", new ContentProvider() {
                public boolean onCreate() { return true; }
                public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
                public String getType(Uri uri) { return "application/x-lesson"; } // a type with no extension
                public Uri insert(Uri uri, ContentValues values) { return null; }
                public int delete(Uri uri, String selection, String[] args) { return 0; }
                public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
            });
            Uri lesson = Uri.parse("content://picker/lesson");
            shadowOf(activity.getContentResolver()).registerInputStream(lesson, new ByteArrayInputStream("x".getBytes()));
            int toasts = ShadowToast.shownToastCount();
            // The upload with no extension shows exactly one toast, and it is the unsupported-type
            // one.
            manager.uploadFile(TKFilePickerManager.REQ_ANY, Collections.singletonList(lesson));
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("不支持改类型", ShadowToast.getTextOfLatestToast());
            // One byte over 1 MB is refused with the size toast and never sent.
            manager.uploadFile(TKFilePickerManager.REQ_ANY, file("over.mp4", (1 << 20) + 1));
            assertEquals("文件大小不能超过1M", ShadowToast.getTextOfLatestToast());
            assertFalse(lastReceived().contains("over.mp4"));

            File photo = new File(activity.getFilesDir(), "p.jpg");
            // A 1600 by 1200 JPEG; each route sends the path /1001/scaled_p.jpg.
            ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
            List<Uri> album = Collections.singletonList(Uri.fromFile(photo));
            // Chat images go as an image-only message, and question images carry type 2 and the
            // nickname Lily.
            manager.uploadAlbumImage(album, TKFilePickerManager.CHAT_SELECT_IMAGE);
            assertTrue(lastReceived().contains("msgtype=onlyimg") && lastReceived().contains("swfpath=/1001/scaled_p.jpg"));
            manager.uploadAlbumImage(album, TKFilePickerManager.QUESTION_SELECT_IMAGE);
            assertEquals("question (type 2) from Lily: /1001/scaled_p.jpg", lastReceived());
            // With role 2, the whiteboard upload is the student variant sent to everyone but
            // auditors. After rejoining with role 0, the plain variant is sent.
            manager.uploadAlbumImage(album, TKFilePickerManager.WHITEBOARD_SELECT_IMAGE);
            assertTrue(lastReceived().startsWith("pubMsg MiniBlackBoard_upload_Student id=MiniBlackBoard_upload#talk#s1 to=__allExceptAuditor"));
            join(0);
            manager.uploadAlbumImage(album, TKFilePickerManager.WHITEBOARD_SELECT_IMAGE);
            assertTrue(lastReceived().startsWith("pubMsg MiniBlackBoard_upload id=MiniBlackBoard_upload to="));
            // Album images obey the same 1 MB limit.
            manager.uploadAlbumImage(file("big.jpg", (1 << 20) + 1), TKFilePickerManager.CHAT_SELECT_IMAGE);
            assertEquals("文件大小不能超过1M", ShadowToast.getTextOfLatestToast());
            // With the whiteboard recalled, the upload only shows a toast and the received list
            // does not grow.
            SharePadMgr.isRecycle = true;
            int count = TKRoomManager.getInstance().received.size();
            manager.uploadAlbumImage(album, TKFilePickerManager.WHITEBOARD_SELECT_IMAGE);
            assertEquals("小白板已收回", ShadowToast.getTextOfLatestToast());
            assertEquals(count, TKRoomManager.getInstance().received.size());
        } finally {
            // The static flag and the size property are reset even when an assertion fails, so
            // later tests do not see them.
            SharePadMgr.isRecycle = false;
            System.clearProperty("talkcloud.coursemaxsize");
        }
    }

    @Test
    public void copiesStayInsideTheCache() throws Exception {
        // A file URI is copied into the cache under its own name.
        File picked = manager.saveUriToCache(activity, file("notes.txt", 3).get(0));
        assertEquals(new File(activity.getCacheDir(), "notes.txt").getCanonicalPath(), picked.getCanonicalPath());

        // A content URI whose last segment is .. gets a temp_ name directly inside the cache
        // directory.
        Uri dots = Uri.parse("content://picker/docs/..");
        shadowOf(activity.getContentResolver()).registerInputStream(dots, new ByteArrayInputStream("x".getBytes()));
        File named = manager.saveUriToCache(activity, dots);
        assertTrue(named.getName().startsWith("temp_") && named.getParentFile().equals(activity.getCacheDir()));

        // The cache entry link.txt is a symbolic link to a file outside the cache. Copying another
        // link.txt returns null, and the outside file keeps its text.
        File outside = new File(activity.getFilesDir(), "link.txt");
        Files.write(outside.toPath(), "keep".getBytes());
        Files.createSymbolicLink(new File(activity.getCacheDir(), "link.txt").toPath(), outside.toPath());
        File other = new File(activity.getFilesDir(), "other");
        other.mkdirs();
        Files.write(new File(other, "link.txt").toPath(), "overwrite".getBytes());
        assertNull(manager.saveUriToCache(activity, Uri.fromFile(new File(other, "link.txt"))));
        assertEquals("keep", new String(Files.readAllBytes(outside.toPath())));
    }

    @Test
    public void resultsWithoutDataCountAsCameraPhotoOrCancel() {
        // A camera result with OK and no data cancels when imageUri is null, and reports imageUri
        // as the pick when it is set.
        TKFilePickerManager.imageUri = null;
        manager.onActivityResult(TKFilePickerManager.REQ_CAMERA, Activity.RESULT_OK, null);
        TKFilePickerManager.imageUri = Uri.parse("content://p/photo.jpg");
        manager.onActivityResult(TKFilePickerManager.REQ_CAMERA, Activity.RESULT_OK, null);
        manager.onActivityResult(TKFilePickerManager.REQ_CAMERA, Activity.RESULT_CANCELED, null);
        // Image requests without a usable result cancel, whether the data is null or the result is
        // canceled.
        manager.onActivityResult(TKFilePickerManager.REQ_IMAGE, Activity.RESULT_OK, null);
        manager.onActivityResult(TKFilePickerManager.REQ_IMAGE, Activity.RESULT_CANCELED, new Intent());
        // With clip data, only clip items b and c are reported and data a is ignored; with data
        // alone, a is reported.
        Intent several = new Intent().setData(Uri.parse("content://p/a"));
        several.setClipData(ClipData.newRawUri("", Uri.parse("content://p/b")));
        several.getClipData().addItem(new ClipData.Item(Uri.parse("content://p/c")));
        manager.onActivityResult(TKFilePickerManager.REQ_ANY, Activity.RESULT_OK, several);
        manager.onActivityResult(TKFilePickerManager.REQ_ANY, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://p/a")));
        // The request codes show as 2005 for camera, 2001 for image and 2004 for any file.
        assertEquals(Arrays.asList("cancel 2005", "picked 2005 [content://p/photo.jpg]", "cancel 2005", "cancel 2001", "cancel 2001",
                "picked 2004 [content://p/b, content://p/c]", "picked 2004 [content://p/a]"), events);
    }
}
