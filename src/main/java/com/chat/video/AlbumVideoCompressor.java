/*
 * Compresses album videos one at a time, downscaling them with a Media3 Transformer to H.264 video
 * and AAC audio, and reports either the new file or the original path to each request's callback.
 * enqueue posts onto the main looper, runNext starts a request only when none is in flight,
 * compress either finishes at once or starts an export, and finish posts the callback, clears the
 * running flag and pulls the next request. The queue and running flag are only touched inside
 * main-looper posts. Small files, unreadable dimensions, start or export failures, and outputs
 * that are not smaller all fall back to the original path with compressed set to false.
 */
package com.chat.video;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.effect.Presentation;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultAssetLoaderFactory;
import androidx.media3.transformer.DefaultDecoderFactory;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.EncoderSelector;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import com.chat.base.endpoint.entity.VideoCompressMenu;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@UnstableApi
final class AlbumVideoCompressor {

    private static final String TAG = "AlbumVideoCompress";
    /**
     * 1,572,864 bytes is 1.5 × 1024 × 1024, so files of 1.5 MiB or less are passed through
     * uncompressed.
     */
    private static final long MIN_COMPRESS_BYTES = 1_572_864L;
    /**
     * Height caps by orientation: a 1920x1080 landscape clip is scaled to 720 high, while a
     * 1080x1920 portrait clip is scaled to 1280 high, so both end up around 720 on the short edge.
     */
    private static final int LANDSCAPE_MAX_HEIGHT = 720;
    private static final int PORTRAIT_MAX_HEIGHT = 1280;
    /**
     * HD_BITRATE is used when the source's longer edge is at least 1280 pixels; smaller sources
     * get SD_BITRATE.
     */
    private static final int HD_BITRATE = 3_500_000;
    private static final int SD_BITRATE = 1_800_000;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Queue<VideoCompressMenu> queue = new ArrayDeque<>();

    /**
     * True from the moment a request is polled until its finish post runs, so at most one export
     * runs at a time.
     */
    private boolean running;

    AlbumVideoCompressor(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Safe to call from any thread, because the queue is only changed inside the posted runnable.
     */
    void enqueue(VideoCompressMenu request) {
        mainHandler.post(() -> {
            queue.offer(request);
            runNext();
        });
    }

    private void runNext() {
        if (running) return;
        VideoCompressMenu request = queue.poll();
        if (request == null) return;
        running = true;
        compress(request);
    }

    private void compress(VideoCompressMenu request) {
        File source = new File(request.sourcePath == null ? "" : request.sourcePath);
        // A null path becomes a File that is not a regular file, so it is reported back
        // uncompressed, as is any file no larger than MIN_COMPRESS_BYTES.
        if (!source.isFile() || source.length() <= MIN_COMPRESS_BYTES) {
            finish(request, source.getAbsolutePath(), false);
            return;
        }

        VideoInfo info = readVideoInfo(source.getAbsolutePath());
        if (info.width <= 0 || info.height <= 0) {
            Log.w(TAG, "Cannot read source dimensions, using original: " + source.getAbsolutePath());
            finish(request, source.getAbsolutePath(), false);
            return;
        }

        // Example: 1080x1920 after the rotation swap is portrait, so targetHeight is min(1920,
        // 1280) = 1280 and the bitrate is HD; a 640x480 clip keeps height 480 and gets SD.
        boolean portrait = info.height > info.width;
        int maxEdge = portrait ? PORTRAIT_MAX_HEIGHT : LANDSCAPE_MAX_HEIGHT;
        int targetHeight = Math.min(info.height, maxEdge);
        // Rounds the height down to an even value, such as 719 to 718, with a floor of 2.
        targetHeight = Math.max(2, targetHeight - targetHeight % 2);
        int targetBitrate = Math.max(info.width, info.height) >= 1280 ? HD_BITRATE : SD_BITRATE;
        // Created before the try block so that every failure path can delete it.
        File output = createOutputFile();

        try {
            // The first list holds audio processors (none); the video effect scales to
            // targetHeight, and the width follows the aspect ratio.
            Effects effects = new Effects(
                    Collections.emptyList(),
                    Collections.singletonList(Presentation.createForHeight(targetHeight)));
            MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(source));
            EditedMediaItem editedMediaItem = new EditedMediaItem.Builder(mediaItem)
                    .setEffects(effects)
                    .build();
            // Fallback lets the encoder factory adjust the requested settings when the device
            // encoder cannot meet them exactly.
            DefaultEncoderFactory.Builder encoderFactoryBuilder = new DefaultEncoderFactory.Builder(context)
                    .setRequestedVideoEncoderSettings(new VideoEncoderSettings.Builder()
                            .setBitrate(targetBitrate)
                            .build())
                    .setEnableFallback(true);
            DefaultDecoderFactory.Builder decoderFactoryBuilder = new DefaultDecoderFactory.Builder(context)
                    .setEnableDecoderFallback(true);
            // On API 28 and below, put codecs named "OMX.*" first.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                encoderFactoryBuilder.setVideoEncoderSelector(mimeType ->
                        ImmutableList.sortedCopyOf(
                                (first, second) -> Integer.compare(
                                        codecPreference(first.getName()),
                                        codecPreference(second.getName())),
                                EncoderSelector.DEFAULT.selectEncoderInfos(mimeType)));
                decoderFactoryBuilder.setMediaCodecSelector((mimeType, secure, needsTunneling) -> {
                    // Copied into an ArrayList so it can be sorted in place by codecPreference.
                    List<MediaCodecInfo> decoders = new ArrayList<>(MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, needsTunneling));
                    decoders.sort((first, second) -> Integer.compare(
                            codecPreference(first.name),
                            codecPreference(second.name)));
                    return decoders;
                });
            }
            DefaultEncoderFactory encoderFactory = encoderFactoryBuilder.build();
            DefaultDecoderFactory decoderFactory = decoderFactoryBuilder.build();
            // Passing the custom decoder factory here is what makes the decoder selector and
            // decoder fallback take effect for the export.
            DefaultAssetLoaderFactory assetLoaderFactory = new DefaultAssetLoaderFactory(
                    context,
                    decoderFactory,
                    Clock.DEFAULT,
                    null);
            Transformer transformer = new Transformer.Builder(context)
                    .setAssetLoaderFactory(assetLoaderFactory)
                    .setEncoderFactory(encoderFactory)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition composition, ExportResult exportResult) {
                            // The output is kept only if it exists and is strictly smaller: a
                            // 5,000,000-byte source giving 5,200,000 bytes is deleted and the
                            // original is used.
                            long outputBytes = output.isFile() ? output.length() : 0;
                            if (outputBytes <= 0 || outputBytes >= source.length()) {
                                deleteQuietly(output);
                                Log.i(TAG, "Compression was not smaller; using original " + source.length());
                                finish(request, source.getAbsolutePath(), false);
                                return;
                            }
                            Log.i(TAG, "Compressed " + source.length() + " -> " + outputBytes + " bytes, "
                                    + exportResult.width + "x" + exportResult.height);
                            finish(request, output.getAbsolutePath(), true);
                        }

                        @Override
                        public void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
                            // Removes any partially written output before reporting the original.
                            deleteQuietly(output);
                            Log.e(TAG, "Compression failed; using original", exportException);
                            finish(request, source.getAbsolutePath(), false);
                        }
                    })
                    .build();
            // start returns immediately; running stays true until a listener callback calls
            // finish.
            transformer.start(editedMediaItem, output.getAbsolutePath());
        } catch (Exception error) {
            deleteQuietly(output);
            Log.e(TAG, "Cannot start compression; using original", error);
            finish(request, source.getAbsolutePath(), false);
        }
    }

    /**
     * Prefers the app's external Movies directory, falls back to internal files, and uses internal
     * files directly if the "compressed" folder cannot be created; the random UUID keeps names
     * distinct across queued requests.
     */
    private File createOutputFile() {
        File baseDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (baseDir == null) baseDir = context.getFilesDir();
        File outputDir = new File(baseDir, "compressed");
        if (!outputDir.exists() && !outputDir.mkdirs()) outputDir = context.getFilesDir();
        return new File(outputDir, "album_" + UUID.randomUUID() + ".mp4");
    }

    /**
     * Returns display dimensions: with rotation 90 or 270, a stored 1920x1080 becomes 1080x1920,
     * so the portrait check in compress matches what the viewer sees. Any failure yields 0x0,
     * which compress treats as unreadable.
     */
    private VideoInfo readVideoInfo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            if (rotation == 90 || rotation == 270) {
                int tmp = width;
                width = height;
                height = tmp;
            }
            return new VideoInfo(width, height);
        } catch (Exception e) {
            Log.e(TAG, "Cannot inspect source video", e);
            return new VideoInfo(0, 0);
        } finally {
            // An exception from release is swallowed so it cannot replace the value already being
            // returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Missing or non-numeric metadata maps to 0, which callers treat as unknown.
     */
    private int parseInt(String value) {
        if (TextUtils.isEmpty(value)) return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns 0 for names starting with "OMX." and 1 otherwise; the comparators sort lower values
     * first.
     */
    private static int codecPreference(String codecName) {
        return codecName != null && codecName.startsWith("OMX.") ? 0 : 1;
    }

    /**
     * Posting defers the callback even when compress finishes synchronously, so a run of skipped
     * files does not recurse through runNext. The finally block clears running and moves the queue
     * on even if the callback throws.
     */
    private void finish(VideoCompressMenu request, String path, boolean compressed) {
        mainHandler.post(() -> {
            try {
                if (request.callback != null) {
                    request.callback.onResult(path, compressed);
                }
            } finally {
                running = false;
                runNext();
            }
        });
    }

    /**
     * A failed delete is only logged; the result is still reported to the caller.
     */
    private void deleteQuietly(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.w(TAG, "Cannot delete unused output: " + file.getAbsolutePath());
        }
    }

    /**
     * Width and height after rotation is applied; zeros mean the metadata could not be read.
     */
    private static final class VideoInfo {
        final int width;
        final int height;

        VideoInfo(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
