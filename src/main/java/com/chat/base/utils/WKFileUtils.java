/*
 * Helpers for device files: reading a name's extension and MIME type, making directories, copying
 * a picked document into the app cache, copying a local file out to a Uri, reading image bounds,
 * formatting byte counts and saving a video into the shared Movies folder. Every copying method
 * goes through one private stream loop. On failure these methods log through WKLogUtils and return
 * "" or false, and do not throw IOException. The name logic is layered: getMIMEType and
 * saveVideoToAlbum rely on getFileTypeFromName, which relies on getName. One lazily created
 * instance with no fields serves every caller.
 */
package com.chat.base.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

public class WKFileUtils {
    private WKFileUtils() {
    }

    /**
     * The JVM creates INSTANCE when getInstance first touches Holder, so creation is lazy and
     * happens once even when threads race.
     */
    private static class Holder {
        private static final WKFileUtils INSTANCE = new WKFileUtils();
    }

    public static WKFileUtils getInstance() {
        return Holder.INSTANCE;
    }

    /** The extension in lower case without the dot, or "" when there is none. */
    public String getFileTypeFromName(String fileName) {
        if (TextUtils.isEmpty(fileName)) return "";
        // Only the last path part is searched, so a dot in a directory name is ignored: "a.b/c"
        // gives "", not "b/c".
        String name = getName(fileName);
        int dot = name.lastIndexOf('.');
        // A trailing dot counts as no extension: "x." gives "", "clip.MOV" gives "mov".
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public boolean isApkFile(String fileName) {
        return "apk".equals(getFileTypeFromName(fileName));
    }

    public void createFileDir(String path) {
        if (TextUtils.isEmpty(path)) return;
        File dir = new File(path);
        // mkdirs returning false is only logged, so callers still go on to write into the
        // directory.
        if (!dir.exists() && !dir.mkdirs()) WKLogUtils.e("could not create " + path);
    }

    public String getMIMEType(File file) {
        return getMIMEType(file == null ? null : file.getName());
    }

    /** From the extension; "*\/*" when it is unknown. */
    public String getMIMEType(String path) {
        // Goes through getFileTypeFromName, so case is already folded and "photo.JPG" is looked up
        // as "jpg".
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileTypeFromName(path));
        return TextUtils.isEmpty(type) ? "*/*" : type;
    }

    /** The last part of a path. */
    public String getName(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /** A local path for a picked document: file Uris as they are, content copied into the cache. */
    public String getChooseFileResultPath(Context context, Uri uri) {
        if (uri == null) return "";
        // A file Uri already names a local path, so nothing is copied.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // Fallback name, used when the provider gives no display name or the query throws.
        String name = "file_" + System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // getName keeps only the part after the last slash, so a display name holding slashes
            // cannot point the copy outside the choose_file directory.
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) name = getName(cursor.getString(0));
        } catch (RuntimeException ignored) {
        }
        File dir = new File(context.getCacheDir(), "choose_file");
        createFileDir(dir.getAbsolutePath());
        // A later pick with the same display name overwrites the earlier copy.
        File target = new File(dir, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            // By this point FileOutputStream has already created target, so an empty file stays
            // behind when the provider returns no stream.
            if (in == null) return "";
            copy(in, out);
            return target.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            WKLogUtils.e("copy of picked file failed: " + e.getMessage());
            return "";
        }
    }

    public boolean copyFileToExternalUri(Context context, String sourcePath, Uri uri) {
        try (InputStream in = new FileInputStream(sourcePath);
             OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // openOutputStream may return null for a Uri it cannot write, which is reported as
            // false and not as an exception.
            if (out == null) return false;
            copy(in, out);
            return true;
        } catch (IOException | RuntimeException e) {
            WKLogUtils.e("copy to " + uri + " failed: " + e.getMessage());
            return false;
        }
    }

    /** Width, height and type of an image file, without decoding its pixels. */
    public BitmapFactory.Options getImgInfoUseFactory(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag decodeFile allocates no pixels and fills only outWidth, outHeight and
        // outMimeType, so large images are cheap to probe.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    public static String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The group is floor(log base 1024 of size), capped at TB. For 1536,
        // log10(1536)/log10(1024) is about 1.06, so group 1 and 1536/1024 gives "1.5 KB".
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /** Copies a video into the phone's album (Movies); false when it could not be written. */
    public boolean saveVideoToAlbum(Context context, String path) {
        File source = new File(path);
        if (!source.isFile()) return false;
        // Keeps the source extension and defaults to mp4: "a/clip.MOV" becomes "VID_<millis>.mov".
        String name = "VID_" + System.currentTimeMillis() + (getFileTypeFromName(path).isEmpty() ? ".mp4" : "." + getFileTypeFromName(path));
        try (InputStream in = new FileInputStream(source)) {
            // From Q on, the file goes through MediaStore with RELATIVE_PATH. Older versions write
            // straight into the public Movies directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
                // The type comes from the generated name, so it matches the extension that name
                // carries.
                values.put(MediaStore.Video.Media.MIME_TYPE, getMIMEType(name));
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert returns null and nothing is written.
                if (uri == null) return false;
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    if (out == null) return false;
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                createFileDir(dir.getAbsolutePath());
                try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                    copy(in, out);
                }
            }
            // Reached only after one of the branches finished copying without throwing.
            return true;
        } catch (IOException | RuntimeException e) {
            WKLogUtils.e("saveVideoToAlbum failed: " + e.getMessage());
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Streams move 8 KB at a time, so memory use does not grow with file size.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
    }
}
