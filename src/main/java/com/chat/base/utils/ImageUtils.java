/*
 * Renders a view into a bitmap and writes bitmaps out as PNG on a worker thread, reporting the
 * outcome back on the main thread. saveBitmap chooses MediaStore or a plain file depending on the
 * destination and Android version. It signals failure with an empty string instead of an
 * exception.
 */
package com.chat.base.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageUtils {
    private ImageUtils() {
    }

    private static class Holder {
        private static final ImageUtils INSTANCE = new ImageUtils();
    }

    public static ImageUtils getInstance() {
        return Holder.INSTANCE;
    }

    public interface ISaveBitmapBack {
        /** Where the image went, or "" when saving failed. */
        void onResult(String path);
    }

    /** What the view shows now, or null before it has a size. */
    public Bitmap loadBitmapFromView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        // ARGB_8888 costs four bytes per pixel, so a 1080 by 1920 view takes about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes a PNG into the album (toAlbum) or the app's pictures folder; the callback runs on the main thread. */
    public void saveBitmap(Context context, Bitmap bitmap, boolean toAlbum, ISaveBitmapBack back) {
        // Only the application context reaches the worker thread.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            String result = "";
            String name = "IMG_" + System.currentTimeMillis() + ".png";
            try {
                // From Android 10 the album is written through MediaStore into Pictures, and the
                // result is a content URI string rather than a file path.
                if (toAlbum && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                    Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
                            // PNG is lossless, so the quality of 100 has no effect; a false return
                            // from compress leaves the result empty.
                            if (out != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) result = uri.toString();
                        }
                    }
                } else {
                    // On older versions the album is the public Pictures folder; otherwise the
                    // app's own external Pictures folder is used. Both give an absolute path.
                    File dir = toAlbum ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            : app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    // When external storage is unavailable, the file goes to internal storage
                    // instead.
                    if (dir == null) dir = app.getFilesDir();
                    if (!dir.exists()) dir.mkdirs();
                    File file = new File(dir, name);
                    try (OutputStream out = new FileOutputStream(file)) {
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) result = file.getAbsolutePath();
                    }
                }
            } catch (Exception e) {
                WKLogUtils.e("saveBitmap failed: " + e.getMessage());
            }
            // The result is copied to a local the lambda can capture. The callback runs on success
            // and on a caught failure alike, so it must not be null.
            String path = result;
            AndroidUtilities.runOnUIThread(() -> back.onResult(path));
        }, "save-bitmap").start();
    }
}
