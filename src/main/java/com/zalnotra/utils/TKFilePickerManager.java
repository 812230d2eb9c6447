/*
 * Lets a screen pick or capture files and upload them to the current classroom. The activity or
 * fragment starts a picker through the pick methods or takePhoto, forwards its result to
 * onActivityResult, and gets the chosen Uris through Callback. It then passes them to uploadFile
 * or uploadAlbumImage, which copy or resolve the content to a local file, check its type and size,
 * and send it to the room's file upload or to uploadDocument. The static imageUri and tempFile
 * hold the last camera target, so they are shared by all instances and are overwritten by each
 * takePhoto call.
 */
package com.zalnotra.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.classroomsdk.manage.RoomPubMsgToIdUtil;
import com.classroomsdk.manage.SharePadMgr;
import com.classroomsdk.manage.WhiteBoardConfig;
import com.classroomsdk.utils.UploadFile;
import com.zalnotra.R;
import com.zalnotra.room.RoomClient;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.tools.ImageUtils;
import com.zalnotra.tools.TKToast;
import com.zalnotra.ui.live.helper.TKLiveApi;
import com.talkcloud.room.TKRoomManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TKFilePickerManager {
    /**
     * Request codes given to startActivityForResult; onActivityResult hands the same code back to
     * Callback as its type argument.
     */
    public static final int REQ_IMAGE = 2001;
    public static final int REQ_VIDEO = 2002;
    public static final int REQ_AUDIO = 2003;
    public static final int REQ_ANY   = 2004;
    public static final int REQ_CAMERA   = 2005;
    public static final int REQ_IMAGE_ROTATE = 2006;
    public static final int REQ_CAMERA_ROTATE = 2007;

    /**
     * Receives the outcome of one picker request; type is the request code that started it.
     */
    public interface Callback {
        void onPicked(int type, int resultCode, List<Uri> uris);
        void onCancel(int type, int resultCode);
    }

    /**
     * Set by takePhoto and read later by onActivityResult and both upload methods as a fallback
     * when no Uri came back, so it outlives the picker round trip.
     */
    public static Uri imageUri;
    public static File tempFile;

    /**
     * Patterns that uploadFile accepts for REQ_ANY files, matched by substring against the
     * MIME-derived extension rather than by wildcard matching.
     */
    public static String[] supportType = new String[]{
            "*.xls", "*.mov", "*.xlsx",
            "*.ppt", "*.pptx", "*.doc",
            "*.docx", "*.txt", "*.pdf",
            "*.jpg", "*.gif", "*.jpeg",
            "*.png", "*.bmp", "*.zip",
            "*.mp3", "*.mp4", "*.wav",
            "*.wmv"};

    /**
     * Album types for uploadAlbumImage; chat, whiteboard and question images go through
     * uploadDocument, and the rest go to the room file upload.
     */
    public static final int CHAT_SELECT_IMAGE   	   = 1001;
    public static final int COURSE_SELECT_IMAGE 	   = 1002;
    public static final int WHITEBOARD_SELECT_IMAGE   = 1003;
    public static final int QUESTION_SELECT_IMAGE     = 1004;
    public static final int STUDENT_COURSE_SELECT_IMAGE = 1005;

    private Activity activity;
    private Fragment fragment;
    private Callback callback;

    public TKFilePickerManager(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public TKFilePickerManager(Fragment fragment, Callback callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    /**
     * Uses the activity when it can resolve the intent, and otherwise the fragment's host
     * activity; if neither resolves a handler, nothing starts and no result or callback ever
     * arrives.
     */
    private void startForResult(Intent intent, int requestCode) {
        if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        } else if (fragment != null && fragment.getActivity() != null &&
                intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    public void pickImage(boolean multiple) {
        pick("image/*", REQ_IMAGE, multiple);
    }

    /**
     * Points the camera at a new timestamped JPEG in the app's external pictures directory, shared
     * through the FileProvider authority packageName + ".fileprovider", which must match the
     * manifest declaration.
     */
    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
        tempFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);

        imageUri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", tempFile);

        // The read and write grants let the camera app write into the provider Uri given as
        // EXTRA_OUTPUT.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        startForResult(takePictureIntent, REQ_CAMERA);
    }

    public void pickVideo(boolean multiple) {
        pick("video/*", REQ_VIDEO, multiple);
    }

    public void pickAudio(boolean multiple) {
        pick("audio/*", REQ_AUDIO, multiple);
    }

    public void pickAny(boolean multiple) {
        pick("*/*", REQ_ANY, multiple);
    }

    /**
     * CATEGORY_OPENABLE limits results to Uris that can be opened as streams, which saveUriToCache
     * needs; the chooser wraps the intent so the user picks the app each time.
     */
    private void pick(String mimeType, int requestCode, boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        startForResult(Intent.createChooser(intent, "选择文件"), requestCode);
    }

    /**
     * Results with no callback attached are dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback == null) return;
        if (resultCode == Activity.RESULT_OK && data != null) {
            List<Uri> uris = new ArrayList<>();
            ClipData clipData = data.getClipData();
            // Multiple selections arrive in ClipData, while a single pick usually comes only
            // through getData, so both are checked and ClipData wins when present.
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            } else {
                Uri uri = data.getData();
                if (uri != null) uris.add(uri);
            }
            // A RESULT_OK with data but no readable Uri still reports onPicked, with an empty
            // list.
            callback.onPicked(requestCode, resultCode, uris);
        } else {
            // The camera writes to EXTRA_OUTPUT and may return no Intent, so a missing data Intent
            // on REQ_CAMERA with RESULT_OK is reported as picked with the stored imageUri.
            if (data == null) {
                if (requestCode == REQ_CAMERA) {
                    if (imageUri != null && resultCode == Activity.RESULT_OK) {
                        callback.onPicked(requestCode,
                                resultCode, new ArrayList<Uri>(Collections.singletonList(imageUri)));
                    } else {
                        callback.onCancel(requestCode, resultCode);
                    }
                } else {
                    callback.onCancel(requestCode, resultCode);
                }
            } else {
                callback.onCancel(requestCode, resultCode);
            }
        }
    }



    /**
     * Prefers the provider's DISPLAY_NAME column and falls back to the Uri's last path segment,
     * which can also be null; try-with-resources closes the cursor, and a null cursor is allowed
     * there.
     */
    private String getFileName(Context context, Uri uri) {
        String result = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    result = cursor.getString(index);
                }
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    /**
     * Copies the Uri's content into the app cache directory and returns that file, or null on any
     * exception or when the name would escape the cache directory.
     */
    public File saveUriToCache(Context context, Uri uri) {
        try {
            // 1. 获取原始文件名
            String originalName = getFileName(context, uri);
            if (originalName != null) {
                // getName drops any directory part, so a display name of "a/b.pdf" becomes
                // "b.pdf".
                originalName = new File(originalName).getName();
                if (originalName.equals(".") || originalName.equals("..")) {
                    originalName = null;
                }
            }

            // 2. 获取 MIME 类型
            String mimeType = context.getContentResolver().getType(uri);
            String extension = null;
            if (mimeType != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }

            // 3. 如果没有原始文件名，则用时间戳作为文件名
            String nameToUse = (originalName == null || originalName.trim().isEmpty())
                    ? "temp_" + System.currentTimeMillis() : originalName;

            // 4. 文件名没有后缀时，按 MIME 类型补上
            if (extension != null && !nameToUse.contains(".")) {
                nameToUse += "." + extension;
            }

            // 5. 创建缓存文件
            File cacheDir = context.getCacheDir();
            // A cache file with the same name is overwritten by the copy.
            File cacheFile = new File(cacheDir, nameToUse);
            String cacheDirPath = cacheDir.getCanonicalPath();
            // The canonical path must lie strictly inside the cache directory; the separator
            // suffix stops a sibling directory whose name starts with the cache directory's name
            // from passing.
            if (!cacheFile.getCanonicalPath().startsWith(cacheDirPath + File.separator)) {
                return null;
            }

            // 6. 拷贝数据
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
                 FileOutputStream outputStream = new FileOutputStream(cacheFile)) {

                // 7. 写入缓存文件
                byte[] buffer = new byte[1024];
                int length;
                // When the resolver returns no stream, an empty file is still created and
                // returned.
                if (inputStream != null) {
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                }
            }
            return cacheFile;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Content Uris ask the resolver; other schemes map the extension taken from the Uri string,
     * lowercased first so that "PDF" and "pdf" give the same type.
     */
    private String getMimeType(Context context, Uri uri) {
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            mimeType = context.getContentResolver().getType(uri);
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return mimeType;
    }

    public String getFileExtension(Context context, Uri uri) {
        String mimeType = getMimeType(context, uri);
        // Unknown MIME types, and those with no extension, yield an empty extension instead of null.
        if (mimeType == null) return "";
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return extension == null ? "" : extension;
    }

    /**
     * Takes the first picked Uri, or the stored camera Uri when the list is empty. Only REQ_ANY,
     * REQ_CAMERA and REQ_CAMERA_ROTATE are handled; other request codes do nothing.
     */
    public void uploadFile(int requestCode, List<Uri> uris) {
        Uri uri = uris.isEmpty() ? imageUri : uris.get(0);
        String filePath = null;
        if (requestCode == REQ_ANY) {
            String ext = getFileExtension(activity, uri);
            // The cached copy gives the room upload a real file path even when the source is a
            // content Uri.
            File cachedFile = saveUriToCache(activity, uri);
            if (cachedFile != null) {
                filePath = cachedFile.getAbsolutePath();
                if (!TextUtils.isEmpty(filePath)) {
                    try {
                        boolean typeSupported = false;
                        for (String s : TKFilePickerManager.supportType) {
                            // Matches the bare extension inside the "*.ext" pattern, so "pdf"
                            // matches "*.pdf". The extension comes from the MIME type, not from
                            // the file name. An empty extension matches none.
                            if (!TextUtils.isEmpty(ext) && s.contains(ext)) {
                                typeSupported = true;
                                break;
                            }
                        }
                        if (typeSupported) {
                            // The limit is in megabytes: with a course max size of 50, files over
                            // 50 * 1024 * 1024 = 52,428,800 bytes are refused with a toast.
                            if (new File(filePath).length() > RoomInfo.getInstance().getCoursemaxsize() * 1024 * 1024) {
                                TKToast.showToast(activity, activity.getString(R.string.tk_course_max_size,
                                        RoomInfo.getInstance().getCoursemaxsize()));
                                return;
                            }
                            // getString throws JSONException when the room properties have no
                            // serial; the catch below then skips the upload.
                            String serial = TKRoomManager.getInstance().getRoomProperties().getString("serial");
                            WhiteBoardConfig.getsInstance().uploadRoomFile(serial, filePath, RoomSession.isClassBegin, 1);
                        } else {
                            TKToast.showToast(activity, "不支持改类型");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == REQ_CAMERA || requestCode == REQ_CAMERA_ROTATE) {
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                try {
                    // Resolves the camera Uri to a file path, then scales the image within 800 by
                    // 800; the size limit is checked on the scaled result, not the original.
                    filePath = ImageUtils.getRealFilePath(activity, ImageUtils.getFileUri(uri, activity));
                    filePath = ImageUtils.scaleAndSaveImage(filePath, 800, 800, activity);
                    if (!TextUtils.isEmpty(filePath)) {
                        if (new File(filePath).length() > RoomInfo.getInstance().getCoursemaxsize() * 1024 * 1024) {
                            TKToast.showToast(activity, activity.getString(R.string.tk_course_max_size,
                                    RoomInfo.getInstance().getCoursemaxsize()));
                        } else {
                            String serial = TKRoomManager.getInstance().getRoomProperties().getString("serial");
                            WhiteBoardConfig.getsInstance().uploadRoomFile(serial, filePath, RoomSession.isClassBegin, 1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same Uri fallback as uploadFile; every album type is first copied to the cache.
     */
    public void uploadAlbumImage(List<Uri> uris, int albumType) {
        Uri uri = uris.isEmpty() ? imageUri : uris.get(0);

        // A whiteboard image is refused before any copying while the small whiteboard is
        // collected.
        if (WHITEBOARD_SELECT_IMAGE == albumType && SharePadMgr.isRecycle) {
            TKToast.showToast(activity, activity.getString(R.string.small_whiteboard_has_been_collected), 1);
            return;
        }

        // 把 Uri 指向的内容拷贝到缓存文件
        File imageFile = saveUriToCache(activity, uri);
        String filePath = imageFile != null ? imageFile.getAbsolutePath() : null;

        if (!TextUtils.isEmpty(filePath)) {
            try {
                // Unlike the camera path in uploadFile, the size limit here is checked before
                // scaling, on the copied original.
                if (imageFile.length() > RoomInfo.getInstance().getCoursemaxsize() * 1024 * 1024) {
                    TKToast.showToast(activity, activity.getString(R.string.tk_course_max_size,
                            RoomInfo.getInstance().getCoursemaxsize()));
                    return;
                }

                // 压缩图片
                filePath = ImageUtils.scaleAndSaveImage(filePath, 800, 800, activity);

                String serial = TKRoomManager.getInstance().getRoomProperties().getString("serial");

                if (albumType == CHAT_SELECT_IMAGE ||
                        albumType == WHITEBOARD_SELECT_IMAGE ||
                        albumType == QUESTION_SELECT_IMAGE) {
                    // Compress is passed as 0, since the image has already been scaled above.
                    uploadDocument(filePath, serial, 0, albumType);
                } else {
                    WhiteBoardConfig.getsInstance().uploadRoomFile(
                            serial,
                            filePath,
                            RoomSession.isClassBegin,
                            1
                    );
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (imageFile != null) {
            TKToast.showToast(activity, activity.getString(R.string.tips_image), 0);
        }
    }

    /**
     * 上传文档
     *
     * @param serial   房间 serial
     */
    public static void uploadDocument(String path, final String serial, int compress, final int selectImageType) {
        String url = "https://" + RoomClient.webServer + ":" + WhiteBoardConfig.getsInstance().getFileServerPort() + "/ClientAPI/uploaddocument";
        UploadFile uploadFile = new UploadFile();
        uploadFile.UploadOperation(url);

        uploadFile.packageFile(path, serial, TKUserUtil.mySelf().getPeerId(), TKUserUtil.mySelf().getNickName(), compress,
              selectImageType == CHAT_SELECT_IMAGE ? 1 : 2);
        uploadFile.start();

        // On success, chat images are sent as chat messages with their swf and cos paths, question
        // images go to the question request, and all remaining types publish the swf path to the
        // mini blackboard.
        uploadFile.setOnUploadListener(new UploadFile.onUploadListener() {
            @Override
            public void onUploadSuccess(JSONObject object) {
                String swfPath = object.optString("swfpath");
                if (selectImageType == CHAT_SELECT_IMAGE) {
                    String cosPath = object.optString("cospath");
                    ChatManager.getInstance().sendImageMessage(swfPath, cosPath);
                }else if (selectImageType == QUESTION_SELECT_IMAGE) {
                    TKLiveApi.getInstance().requestAskQuestion(swfPath, 2);
                } else {
                    JSONObject msg = new JSONObject();
                    try {
                        msg.put("swfpath", swfPath);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A teacher publishes under one shared id, while a student's id carries its
                    // own peer id, so each student upload gets a separate message id and name.
                    String toPeerID = TKUserUtil.mySelf_isTeacher() ? "MiniBlackBoard_upload" : "MiniBlackBoard_upload#talk#" + TKUserUtil.mySelf().getPeerId();
                    String name = TKUserUtil.mySelf_isTeacher() ? "MiniBlackBoard_upload" : "MiniBlackBoard_upload_Student";
                    TKRoomManager.getInstance().pubMsg(name, toPeerID, RoomPubMsgToIdUtil.getInstance().getToExauditor(), msg.toString(), true, "BlackBoard_new", null);
                }

            }
        });
    }
}
