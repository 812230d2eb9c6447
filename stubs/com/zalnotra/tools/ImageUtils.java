// Stand-in for the classroom module's image helpers (not served): the file behind a picked picture's
// Uri, and scaling a picture to fit a box, saved in the cache.
package com.zalnotra.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ImageUtils {

    /** A file Uri for the picture: a content Uri's data is copied into the cache. */
    public static Uri getFileUri(Uri uri, Context context) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri;
        }
        File copy = new File(context.getCacheDir(), uri.getLastPathSegment());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Uri.fromFile(copy);
        } catch (IOException e) {
            return uri;
        }
    }

    /** The path of a file Uri; null for any other. */
    public static String getRealFilePath(Context context, Uri uri) {
        return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : null;
    }

    /** Scales the picture down (never up) to fit the box and saves it as JPEG in the cache; null if not a picture. */
    public static String scaleAndSaveImage(String path, int maxWidth, int maxHeight, Context context) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        File out = new File(context.getCacheDir(), "scaled_" + new File(path).getName().replaceAll("\\.[^.]*$", "") + ".jpg");
        try (OutputStream stream = new FileOutputStream(out)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            return out.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
