/*
 * Downloads one feed image or video at a time into a private cache folder, then either publishes
 * it to the phone gallery or hands the file to a preview callback. begin validates the item and
 * the URL, makes a Save the single active job and subscribes to session changes. download shows a
 * cancellable progress dialog and polls a size and time budget; on success it moves work to a
 * background thread that runs store or preparePreview. Each step rechecks current(), and exits go
 * through detach, which clears the slot, stops the monitor, dismisses the dialog and, unless a
 * preview kept the file, releases its lease.
 */
package com.chat.uikit.feed;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.net.ud.WKDownloader;
import com.chat.base.net.ud.WKProgressManager;
import com.chat.base.utils.MediaPreviewFiles;
import com.chat.base.utils.WKToastUtils;
import com.chat.base.utils.permission.PermissionInterceptor;
import com.chat.uikit.social.SocialVideoCard;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FeedMediaSaver {

    /**
     * Called on the main thread with the downloaded file; isVideo is inferred from the bytes, and
     * leaseId names the registered file, whose lease is not released after a successful preview.
     */
    public interface Preview { void onReady(File file, boolean isVideo, String leaseId); }

    /**
     * One worker thread shared by every saver instance, so gallery writes and preview checks run
     * one after another, off the main thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The one save in progress, or null; begin refuses a new save while it is set. It is volatile
     * because the IO thread reads it through current().
     */
    private volatile Save active;
    /**
     * Session listener that moves to the main thread and abandons the active save once it is no
     * longer current, for example after the session generation changes.
     */
    private final Runnable sessionChanged = () -> main.post(() -> {
        Save current = active;
        if (current != null && !current(current)) abandon(current);
    });

    /**
     * Per-download state: the temp file and its lease, the job state machine, and the dialog,
     * monitor and deadline, which only download fills in.
     */
    private static final class Save {
        final FeedItem item;
        final String url;
        final File file;
        final boolean video;
        final FeedSaveJob job = new FeedSaveJob();
        /**
         * Session generation captured in begin; a later mismatch makes current() false and
         * suppresses toasts.
         */
        final long generation;
        final Preview preview;
        final String leaseId;
        AlertDialog dialog;
        Runnable monitor;
        long deadline;
        Save(FeedItem item, String url, File file, boolean video, long generation, Preview preview) {
            this.item = item; this.url = url; this.file = file; this.video = video;
            this.generation = generation; this.preview = preview;
            // Registering the file here gives it the lease that detach releases and that
            // cleanupLatePartial checks before deleting.
            leaseId = MediaPreviewFiles.register(file);
        }
    }

    public FeedMediaSaver(Activity activity) { this.activity = activity; }

    public void save(FeedItem item, String path, boolean video) {
        begin(item, path, video, null);
    }

    /**
     * Previews pass video=true, so the download gets the 128MB budget; preparePreview decides
     * afterwards from the bytes whether it is really a video.
     */
    public void preview(String path, Preview preview) {
        begin(new FeedItem(), path, true, preview);
    }

    /**
     * Rejects with a toast when a save is already active, the media has expired or FeedMediaPolicy
     * refuses the resolved URL; a finishing activity just returns without a message.
     */
    private void begin(FeedItem item, String path, boolean video, Preview preview) {
        if (active != null) {
            WKToastUtils.getInstance().showToastNormal("正在保存，请先完成或取消");
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (SocialVideoCard.expired(item.media_status, item.media_expires_at)) {
            WKToastUtils.getInstance().showToastFail("媒体已超过保存期限");
            return;
        }
        String url = WKApiConfig.getShowUrl(path);
        if (!FeedMediaPolicy.allowed(url)) {
            WKToastUtils.getInstance().showToastFail("仅支持保存官方快讯媒体，当前媒体链接不可保存");
            return;
        }
        // Temp downloads live under the cache directory, and leftovers from earlier runs are
        // cleaned before a new file is created.
        File dir = new File(activity.getCacheDir(), "feed-save");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            WKToastUtils.getInstance().showToastFail("没有足够空间保存媒体");
            return;
        }
        MediaPreviewFiles.cleanupOrphans(dir);
        // A random name with a .download suffix keeps each temp file distinct from the others in
        // the folder.
        Save save = new Save(item, url, new File(dir, UUID.randomUUID() + ".download"), video,
                WKConfig.getInstance().getSessionGeneration(), preview);
        // The slot is taken before the permission prompt, so a second tap is refused while the
        // prompt is showing.
        active = save;
        WKConfig.getInstance().addBusinessSessionListener(sessionChanged);
        // Previews and Android 10+ skip the storage permission; older versions need
        // WRITE_EXTERNAL_STORAGE to write into public directories.
        if (preview != null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { download(save); return; }
        XXPermissions.with(activity).permission("android.permission.WRITE_EXTERNAL_STORAGE")
                .interceptor(new PermissionInterceptor("将所选快讯媒体保存到手机相册"))
                .request(new OnPermissionCallback() {
                    @Override public void onGranted(List<String> permissions, boolean allGranted) {
                        // The save may have been abandoned while the prompt was open, so current()
                        // is checked again before downloading.
                        if (allGranted && current(save)) download(save);
                        else fail(save, "未获得相册保存权限");
                    }
                    @Override public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        fail(save, "未获得相册保存权限");
                    }
                });
    }

    private void download(Save save) {
        // Drops a save that stopped being current between begin and now.
        if (!current(save)) { discard(save); return; }
        save.dialog = new AlertDialog.Builder(activity)
                .setTitle(save.preview != null ? "打开收藏媒体" : save.video ? "保存视频" : "保存图片")
                .setMessage("下载中 0%")
                .setNegativeButton("取消", (dialog, which) -> cancel())
                .setCancelable(true).create();
        save.dialog.setOnCancelListener(d -> cancel());
        save.dialog.show();
        // Two-minute budget on the elapsed-time clock, so changes to the wall clock do not shorten
        // or extend it.
        save.deadline = SystemClock.elapsedRealtime() + 120000L;
        // The monitor re-posts itself every 250 ms while checkBudget passes, so an oversized file
        // or a timeout is caught even when progress callbacks stop arriving.
        save.monitor = () -> { if (checkBudget(save)) main.postDelayed(save.monitor, 250L); };
        main.postDelayed(save.monitor, 250L);
        WKDownloader.Companion.getInstance().download(save.url, save.file.getAbsolutePath(),
                new WKProgressManager.IProgress() {
            @Override public void onProgress(Object tag, int progress) {
                // Callbacks that arrive after saving has begun, or after a cancel or failure, are
                // ignored.
                if (!save.job.downloading() || !checkBudget(save)) return;
                // Only values in 0..100 are shown as a percentage, and the job keeps the highest
                // value, so 40 followed by 35 still shows 40%.
                String pct = progress >= 0 && progress <= 100
                        ? " · " + save.job.progress(progress) + "%" : "";
                save.dialog.setMessage("下载中 " + (save.file.length() / 1024) + " KB" + pct);
            }
            @Override public void onSuccess(Object tag, String path) {
                // A success arriving after cancel or failure only removes the partial file, and
                // only if it is no longer tracked.
                if (!save.job.downloading()) { cleanupLatePartial(save); return; }
                // beginSave switches to SAVING once; a repeated success callback gets false and
                // stops here.
                if (!checkBudget(save) || !save.job.beginSave()) return;
                save.dialog.setMessage(save.preview == null ? "正在写入相册，可取消" : "正在准备预览，可取消");
                // Validation and copying run on the IO thread; their results come back through
                // main.post.
                IO.execute(() -> {
                    if (save.preview == null) store(save);
                    else preparePreview(save);
                });
            }
            @Override public void onFail(Object tag, String errorMsg) {
                if (save.job.downloading()) fail(save, "下载失败，请稍后重试");
                else cleanupLatePartial(save);
            }
        });
    }

    /**
     * Checks that the file is non-empty and decodable, then on the main thread calls the preview
     * callback and detaches without releasing the lease, so the callback keeps the file.
     */
    private void preparePreview(Save save) {
        try {
            if (!current(save) || !save.file.isFile() || save.file.length() == 0) throw new IOException();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(save.file.getAbsolutePath(), options);
            // Bytes whose image bounds cannot be decoded are treated as video and must then report
            // a positive duration, otherwise the preview fails.
            final boolean video = options.outWidth <= 0 || options.outHeight <= 0;
            if (video) {
                MediaMetadataRetriever metadata = new MediaMetadataRetriever();
                try {
                    metadata.setDataSource(save.file.getAbsolutePath());
                    String duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (duration == null || Long.parseLong(duration) <= 0) throw new IOException();
                } finally { metadata.release(); }
            }
            main.post(() -> {
                try {
                    // commit rechecks current() and runs onReady only while the job is SAVING; if
                    // it refuses, the save is abandoned and its file released.
                    if (!save.job.commit(() -> current(save),
                            () -> save.preview.onReady(save.file, video, save.leaseId))) {
                        abandon(save);
                        return;
                    }
                    // deleteFile is false so the lease stays with the preview consumer.
                    detach(save, false);
                } catch (Exception e) {
                    fail(save, "媒体暂时无法预览，请重试");
                }
            });
        } catch (Exception e) {
            main.post(() -> fail(save, "媒体暂时无法预览，请重试"));
        }
    }

    /**
     * Deletes the partial download only when the job has ended and MediaPreviewFiles no longer
     * tracks the file.
     */
    private void cleanupLatePartial(Save save) {
        if (!save.job.active() && !MediaPreviewFiles.isTracked(save.file)) save.file.delete();
    }

    /**
     * Returns true only while this save is still the active, running job. A save that is no longer
     * current is abandoned; size or time overruns fail it. Limits are 128MB for video and 32MB for
     * images, so an image reaching 33,554,433 bytes fails.
     */
    private boolean checkBudget(Save save) {
        if (active != save || !save.job.active()) return false;
        if (!current(save)) { abandon(save); return false; }
        long maxBytes = (save.video ? 128L : 32L) * 1024L * 1024L;
        if (save.file.length() > maxBytes) {
            fail(save, save.video ? "视频超过128MB保存上限" : "图片超过32MB保存上限");
            return false;
        }
        if (SystemClock.elapsedRealtime() >= save.deadline) {
            fail(save, "保存超时，请检查网络后重试");
            return false;
        }
        return true;
    }

    /**
     * The one test used at every step on both threads: still the active save, job not finished,
     * activity alive, session generation unchanged and media not expired.
     */
    private boolean current(Save save) {
        return active == save && save.job.active() && !activity.isFinishing() && !activity.isDestroyed()
                && save.generation == WKConfig.getInstance().getSessionGeneration()
                && !SocialVideoCard.expired(save.item.media_status, save.item.media_expires_at);
    }

    /**
     * job.cancel returns false once the job is DONE, FAILED or CANCELLED, so a finished save is
     * left alone and no toast is shown.
     */
    public void cancel() {
        Save save = active;
        if (save == null || !save.job.cancel()) return;
        WKDownloader.Companion.getInstance().cancel(save.url, save.file.getAbsolutePath());
        discard(save);
        if (!activity.isFinishing() && !activity.isDestroyed())
            WKToastUtils.getInstance().showToastNormal("已取消保存");
    }

    /** Cancels the current save without showing a toast. */
    public void cancelQuietly() {
        Save save = active;
        if (save != null) abandon(save);
    }

    /**
     * Same teardown as cancel without the toast; used when a save stops being current.
     */
    private void abandon(Save save) {
        save.job.cancel();
        WKDownloader.Companion.getInstance().cancel(save.url, save.file.getAbsolutePath());
        discard(save);
    }

    /**
     * Runs on the IO thread. It validates the file, writes a pending MediaStore row on Android 10+
     * or a file in a public folder on older versions, copies the bytes, then commits. Any failure
     * before commit deletes the row or file, and the finally block deletes the temp download in
     * every case.
     */
    private void store(Save save) {
        Uri record = null;
        File legacy = null;
        boolean published = false;
        try {
            try {
                if (!current(save) || !save.file.isFile() || save.file.length() == 0) throw new IOException();
                String mime, suffix;
                if (save.video) {
                    MediaMetadataRetriever metadata = new MediaMetadataRetriever();
                    try {
                        metadata.setDataSource(save.file.getAbsolutePath());
                        String duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (duration == null || Long.parseLong(duration) <= 0) throw new IOException();
                    } finally { metadata.release(); }
                    mime = "video/mp4"; suffix = ".mp4";
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(save.file.getAbsolutePath(), options);
                    if (options.outWidth <= 0 || options.outHeight <= 0 || options.outMimeType == null)
                        throw new IOException();
                    mime = options.outMimeType;
                    // The decoder's mime picks the extension; any other image type, such as
                    // image/jpeg, gets .jpg.
                    suffix = mime.equals("image/png") ? ".png" : mime.equals("image/webp") ? ".webp"
                            : mime.equals("image/gif") ? ".gif" : ".jpg";
                }
                String name = "快讯_" + UUID.randomUUID() + suffix;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            (save.video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/快讯");
                    // IS_PENDING=1 hides the new row from other apps until commit clears it.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    record = activity.getContentResolver().insert(save.video
                            ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (record == null) throw new IOException();
                    try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(record)) { copy(save, out); }
                    Uri target = record;
                    // Clearing the pending flag inside commit makes publishing and the DONE state
                    // happen together under the job lock. An update count other than 1 throws
                    // before DONE is set, so published stays false and the row is deleted.
                    published = save.job.commit(() -> current(save), () -> {
                        ContentValues done = new ContentValues();
                        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        if (activity.getContentResolver().update(target, done, null, null) != 1) throw new IllegalStateException();
                    });
                } else {
                    File folder = new File(Environment.getExternalStoragePublicDirectory(save.video
                            ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), "快讯");
                    if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException();
                    legacy = new File(folder, name);
                    try (java.io.OutputStream out = new java.io.FileOutputStream(legacy)) { copy(save, out); }
                    String target = legacy.getAbsolutePath();
                    String mediaMime = mime;
                    // On older versions the commit action asks the media scanner to index the new
                    // file.
                    published = save.job.commit(() -> current(save), () -> MediaScannerConnection.scanFile(
                            activity, new String[]{target}, new String[]{mediaMime}, null));
                }
                if (!published) throw new IOException();
                // The success toast is skipped if another save took the slot or the session
                // changed in the meantime.
                main.post(() -> {
                    if (active == save) {
                        discard(save);
                        if (!activity.isFinishing() && !activity.isDestroyed() && save.generation == WKConfig.getInstance().getSessionGeneration())
                            WKToastUtils.getInstance().showToastNormal("已保存到手机相册");
                    }
                });
            } catch (Exception e) {
                // Once published, the gallery entry is kept even if a later step throws.
                if (!published) {
                    if (record != null) { try { activity.getContentResolver().delete(record, null, null); } catch (Exception ignored) {} }
                    if (legacy != null) legacy.delete();
                }
                main.post(() -> fail(save, "保存失败，请检查相册权限和手机空间后重试"));
            }
        } finally {
            // The downloaded copy is not needed after store, whether or not it was published.
            save.file.delete();
        }
    }

    /**
     * Copies in 16 KB chunks and checks current() before each write, so a cancel or session change
     * stops a large copy part way through.
     */
    private void copy(Save save, java.io.OutputStream out) throws IOException {
        if (out == null) throw new IOException();
        try (FileInputStream in = new FileInputStream(save.file)) {
            byte[] buffer = new byte[16 * 1024]; int read;
            while ((read = in.read(buffer)) != -1) {
                if (!current(save)) throw new IOException();
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }

    /**
     * Ignores saves that are no longer active; otherwise it stops the download and discards the
     * file, showing the message only if the activity is alive and the session is unchanged.
     */
    private void fail(Save save, String message) {
        if (active != save) return;
        save.job.fail();
        WKDownloader.Companion.getInstance().cancel(save.url, save.file.getAbsolutePath());
        discard(save);
        if (!activity.isFinishing() && !activity.isDestroyed() && save.generation == WKConfig.getInstance().getSessionGeneration())
            WKToastUtils.getInstance().showToastFail(message);
    }

    private void discard(Save save) { detach(save, true); }

    /**
     * Clears the slot and unsubscribes only if this save still owns it, so a stale save cannot
     * detach a newer one; deleteFile decides whether the lease is released.
     */
    private void detach(Save save, boolean deleteFile) {
        if (active == save) {
            active = null;
            WKConfig.getInstance().removeBusinessSessionListener(sessionChanged);
        }
        if (save.monitor != null) main.removeCallbacks(save.monitor);
        if (save.dialog != null) save.dialog.dismiss();
        if (deleteFile) MediaPreviewFiles.release(save.leaseId);
    }
}
