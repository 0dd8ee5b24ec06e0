/*
 * Uploads a local file as a multipart request under the "moment" scope and reads a video's length
 * on the device. upload hands the Retrofit call to SocialRequest.request, which delivers the
 * parsed Asset or a failure to the listener. duration opens the file with MediaExtractor, requires
 * at least one video track that has a duration and a sample, and returns the longest track length
 * in milliseconds rounded up, or 0 when the file cannot be read that way.
 */
package com.chat.uikit.social;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public final class SocialMediaUpload extends WKBaseModel {
    interface Service {
        /**
         * Multipart POST with a text "scope" part and a file part.
         */
        @Multipart @POST("social/media/upload")
        Observable<Asset> upload(@Part("scope") RequestBody scope,
                                 @Part MultipartBody.Part file);
    }

    public static class Asset {
        public String asset_id;
        public int media_type;
        public String path;
        public String cover_url;
        public long duration_ms;
        public long size_bytes;
    }

    public void upload(String file, boolean video, IRequestResultListener<Asset> listener) {
        File local = new File(file);
        // Files that are not video are sent as generic binary rather than with an image type.
        RequestBody body = RequestBody.Companion.create(local,
                MediaType.Companion.parse(video ? "video/mp4" : "application/octet-stream"));
        // The file part is named "file" and carries the local file name; the scope is always
        // "moment".
        SocialRequest.request(createService(Service.class).upload(
                        RequestBody.Companion.create("moment", MediaType.Companion.parse("text/plain")),
                        MultipartBody.Part.createFormData("file", local.getName(), body)),
                listener);
    }

    public static long duration(String file) {
        MediaExtractor extractor = new MediaExtractor();
        // MediaFormat durations are in microseconds, so this holds microseconds until the
        // conversion below.
        long duration = 0L;
        int videoTracks = 0;
        long videoSamples = 0L;
        try {
            extractor.setDataSource(file);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // A single track without a MIME type fails the whole read and leads to the 0
                // return.
                if (mime == null) throw new IllegalArgumentException("Missing track type");
                if (mime.startsWith("video/")) {
                    if (!format.containsKey(MediaFormat.KEY_DURATION)) {
                        throw new IllegalArgumentException("Missing video duration");
                    }
                    long trackDuration = format.getLong(MediaFormat.KEY_DURATION);
                    if (trackDuration <= 0L) throw new IllegalArgumentException("Invalid video duration");
                    // With several video tracks, the longest one sets the result.
                    duration = Math.max(duration, trackDuration);
                    videoTracks++;
                    // Only this track is selected, so the extractor's current sample belongs to it
                    // exactly when the track has data; a track with no samples yields a different
                    // index.
                    extractor.selectTrack(i);
                    try {
                        if (extractor.getSampleTrackIndex() != i) {
                            throw new IllegalArgumentException("Video track has no samples");
                        }
                        videoSamples++;
                    } finally {
                        // Unselected in finally so the next track's check sees only its own
                        // samples, even when this check throws.
                        extractor.unselectTrack(i);
                    }
                }
            }
            if (videoTracks == 0) throw new IllegalArgumentException("No video track");
            // Ceiling division: 1,000,001 µs gives 1,001 ms, while 60,000,000 µs gives exactly
            // 60,000 ms.
            long durationMs = (duration / 1000L) + ((duration % 1000L) == 0L ? 0L : 1L);
            if (!SocialMediaPolicy.validDuration(durationMs)) {
                Log.w("SocialMediaDuration", "video_tracks=" + videoTracks + ";duration_us=" + duration
                        + ";duration_ms=" + durationMs + ";reason=over_limit");
                // Over-limit lengths are still returned rather than 0, so a caller can tell a
                // too-long video from an unreadable one.
                return durationMs;
            }
            Log.i("SocialMediaDuration", "video_tracks=" + videoTracks + ";duration_us=" + duration
                    + ";duration_ms=" + durationMs + ";samples=" + videoSamples);
            return durationMs;
        } catch (Exception error) {
            Log.w("SocialMediaDuration", "video_tracks=" + videoTracks + ";duration_us=" + duration
                    + ";samples=" + videoSamples + ";exception=" + error.getClass().getSimpleName());
            // Any failure maps to 0, which validDuration rejects.
            return 0L;
        } finally {
            // Release errors are swallowed so they cannot replace the value already returned.
            try { extractor.release(); } catch (Exception ignore) {}
        }
    }
}
