/*
 * Runs the system photo picker from a headless fragment and copies each picked item into the app
 * cache, so callers get plain file paths. launch attaches the fragment with its settings, and
 * onCreate starts the picker. onActivityResult collects the returned URIs, and a worker thread
 * copies, validates and traces them. The outcome goes back on the main thread as results, a cancel
 * or an import error. Each finishing path reads the callback, detaches the fragment and clears the
 * callback before calling it.
 */
package com.chat.base.glide;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.chat.base.media.MediaImportOutcome;
import com.chat.base.media.MediaTrace;
import com.chat.base.media.MediaTraceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class SystemPhotoPickerFragment extends Fragment {
    /**
     * Checked in onActivityResult so results for other requests are ignored.
     */
    private static final int REQUEST_PICK_IMAGES = 9107;

    /**
     * Callers that don't handle import failures get onCancel through this default.
     */
    interface Callback {
        void onResult(List<ChooseResult> results);
        void onCancel();
        default void onImportError(String traceId, String reason) { onCancel(); }
    }

    private int maxSelectNum;
    private ChooseMimeType mimeType;
    private Callback callback;
    /**
     * Keeps the picker from being started twice by the same fragment instance.
     */
    private boolean launched;

    /**
     * Checks the same action onCreate will send: ACTION_PICK_IMAGES on Android 13+, otherwise an
     * openable image GET_CONTENT.
     */
    static boolean isAvailable(Activity activity) {
        Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? MediaStore.ACTION_PICK_IMAGES
                : Intent.ACTION_GET_CONTENT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
        }
        return intent.resolveActivity(activity.getPackageManager()) != null;
    }

    static void launch(FragmentActivity activity, int maxSelectNum,
                       ChooseMimeType mimeType, Callback callback) {
        // Committing after state is saved would throw, and a finishing activity cannot show the
        // picker, so the caller gets onCancel instead.
        if (activity.isFinishing() || activity.isDestroyed()
                || activity.getSupportFragmentManager().isStateSaved()) {
            callback.onCancel();
            return;
        }
        SystemPhotoPickerFragment fragment = new SystemPhotoPickerFragment();
        // Settings are set on fields rather than arguments, so a recreated fragment has none of
        // them; onCreate and onResume rely on that.
        fragment.maxSelectNum = Math.max(1, maxSelectNum);
        fragment.mimeType = mimeType;
        fragment.callback = callback;
        // The nanoTime suffix gives each picker fragment its own tag.
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, "system_photo_picker_" + System.nanoTime())
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance has saved state and no callback, so it never relaunches the picker;
        // onResume then removes it.
        if (savedInstanceState != null || callback == null) return;
        if (launched) return;
        launched = true;
        boolean android13 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        Intent intent = new Intent(android13
                ? MediaStore.ACTION_PICK_IMAGES
                : Intent.ACTION_GET_CONTENT);
        if (!android13) intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (mimeType == ChooseMimeType.all) {
            if (!android13) {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }
        } else {
            intent.setType(mimeType == ChooseMimeType.video ? "video/*" : "image/*");
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (maxSelectNum > 1) {
            if (android13) {
                // The requested count is capped at the system limit; for example asking for 150
                // with a limit of 100 sends 100.
                int systemLimit = MediaStore.getPickImagesMaxLimit();
                intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Math.min(maxSelectNum, systemLimit));
            } else {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        }
        try {
            startActivityForResult(intent, REQUEST_PICK_IMAGES);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // A launch failure is reported as an import error under a fresh trace id, which also
            // removes the fragment.
            finishImportError(MediaTrace.create("", "").traceId(), "PICKER_UNAVAILABLE");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removes an instance left without a callback, such as one restored after recreation or
        // one that already finished.
        if (callback == null) removeSelf();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGES) return;
        if (resultCode != Activity.RESULT_OK || data == null) {
            finishCancel();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // A single pick arrives in getData and several arrive in ClipData. Duplicates are skipped
        // and the total is capped at maxSelectNum, so 5 clip items with a max of 3 keep the first
        // 3.
        if (data.getData() != null) uris.add(data.getData());
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int index = 0; index < clipData.getItemCount() && uris.size() < maxSelectNum; index++) {
                Uri uri = clipData.getItemAt(index).getUri();
                if (uri != null && !uris.contains(uri)) uris.add(uri);
            }
        }
        if (uris.isEmpty()) {
            finishCancel();
            return;
        }
        // Stream copies can be slow, so they run on a worker thread. Outcomes return on the
        // main thread.
        new Thread(() -> copyToAppCache(uris), "system-photo-picker-copy").start();
    }

    private void copyToAppCache(List<Uri> uris) {
        FragmentActivity activity = getActivity();
        // The fragment may already be detached when the thread starts; the error is still
        // delivered on the main thread.
        if (activity == null) {
            String detachedTraceId = MediaTrace.create("", "").traceId();
            new Handler(Looper.getMainLooper()).post(() -> finishImportError(detachedTraceId,
                    MediaImportOutcome.UNREADABLE.name()));
            return;
        }
        ArrayList<ChooseResult> results = new ArrayList<>();
        MediaTraceStore traceStore = MediaTraceStore.get(activity);
        // Only the first failure's trace id and reason are kept, for use when nothing imports.
        String failureTraceId = "", failureReason = "";
        File dir = new File(activity.getCacheDir(), "system_photo_picker");
        if (!dir.exists() && !dir.mkdirs()) {
            MediaTrace trace = MediaTrace.create("", dir.getAbsolutePath());
            traceStore.appendQuietly(trace.event(MediaTrace.Stage.IMPORT_FAILED,
                    "CACHE_DIR_UNAVAILABLE"));
            activity.runOnUiThread(() -> finishImportError(trace.traceId(), "CACHE_DIR_UNAVAILABLE"));
            return;
        }
        for (Uri uri : uris) {
            MediaTrace trace = MediaTrace.create(uri.toString(), "");
            traceStore.appendQuietly(trace.event(MediaTrace.Stage.SELECTED, "SYSTEM_PICKER"));
            String mime = null, extension = null;
            File target = null;
            try {
                mime = activity.getContentResolver().getType(uri);
                // A missing or non-video MIME type is treated as an image.
                boolean video = mime != null && mime.startsWith("video/");
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                // Without a known extension the file is named .mp4 for video and .jpg otherwise.
                if (extension == null || extension.isEmpty()) extension = video ? "mp4" : "jpg";
                target = File.createTempFile("picked_", "." + extension, dir);
                try (InputStream input = activity.getContentResolver().openInputStream(uri);
                     FileOutputStream output = new FileOutputStream(target)) {
                    // openInputStream may return null; throwing sends that case through the catch
                    // below, which deletes the empty target file.
                    if (input == null) throw new IllegalStateException("PROVIDER_RETURNED_EMPTY_STREAM");
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
                // The copied file is validated before use; a rejected file is deleted and logged,
                // and the loop moves on to the next URI.
                MediaImportOutcome outcome = MediaImportOutcome.validate(target.getAbsolutePath(),
                        target.isFile(), target.canRead(), target.length());
                if (outcome != MediaImportOutcome.OK) {
                    if (target.exists()) target.delete();
                    traceStore.appendQuietly(trace.event(MediaTrace.Stage.IMPORT_FAILED,
                            outcome.name(), mime, extension, target.length()));
                    if (failureTraceId.isEmpty()) {
                        failureTraceId = trace.traceId();
                        failureReason = outcome.name();
                    }
                    continue;
                }
                ChooseResult result = new ChooseResult();
                result.model = video ? ChooseResultModel.video : ChooseResultModel.image;
                result.path = target.getAbsolutePath();
                result.mediaTraceId = trace.traceId();
                traceStore.appendQuietly(trace.event(MediaTrace.Stage.IMPORTED,
                        "OK", mime, extension, target.length()));
                results.add(result);
            } catch (Exception error) {
                if (target != null && target.exists()) target.delete();
                // SecurityException gets a fixed reason, and other errors are logged by class
                // name, for example FileNotFoundException.
                String reason = error instanceof SecurityException
                        ? "PROVIDER_PERMISSION_DENIED" : error.getClass().getSimpleName();
                traceStore.appendQuietly(trace.event(MediaTrace.Stage.IMPORT_FAILED,
                        reason, mime, extension, -1L));
                if (failureTraceId.isEmpty()) {
                    failureTraceId = trace.traceId();
                    failureReason = reason;
                }
            }
        }
        String finalFailureTraceId = failureTraceId, finalFailureReason = failureReason;
        // Any imported item means success: onResult receives it, and earlier failures remain only
        // in the trace store.
        activity.runOnUiThread(() -> {
            if (results.isEmpty()) {
                finishImportError(finalFailureTraceId, finalFailureReason);
            } else {
                // The callback is captured before removeSelf clears it.
                Callback current = callback;
                removeSelf();
                if (current != null) current.onResult(results);
            }
        });
    }

    private void finishCancel() {
        Callback current = callback;
        removeSelf();
        if (current != null) current.onCancel();
    }

    private void finishImportError(String traceId, String reason) {
        Callback current = callback;
        removeSelf();
        if (current != null) current.onImportError(traceId, reason);
    }

    /**
     * commitAllowingStateLoss lets removal proceed even after the activity saved state, and the
     * callback is cleared even when the fragment is no longer added.
     */
    private void removeSelf() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
        }
        callback = null;
    }
}
