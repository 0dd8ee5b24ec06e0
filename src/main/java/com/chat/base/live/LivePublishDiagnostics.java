/*
 * Writes throttled, size-capped diagnostic rows of the form "event=NAME field=value ..." to a
 * string sink, timed by an injected millisecond clock. General events may be written for ten
 * minutes after construction, up to 512 rows. Audio-capture control events are written only inside
 * a 75 s window opened by controlWindow(), at most 256 per window and 1,024 in total, and
 * camera-facing rows up to 64. Luminance sampling of frames runs only in the first 30 s and only
 * when capture was enabled. Every public method is synchronized, so several callback threads can
 * feed one instance.
 */
package com.chat.base.live;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

public final class LivePublishDiagnostics {
    public enum Event {
        RTC_ERROR("code"), RTC_BYE("code"),
        CONNECTION_STATE("connection_state connection_reason"),
        AUDIO_PUBLISH_STATE("previous state elapsed_ms reason"), VIDEO_PUBLISH_STATE("previous state elapsed_ms reason"),
        FIRST_AUDIO_PACKET_SENT("elapsed_ms"), FIRST_VIDEO_PACKET_SENT("elapsed_ms"),
        LOCAL_AUDIO_UPLINK("bitrate bytes packets"), LOCAL_VIDEO_UPLINK("bitrate bytes fps"),
        CAPTURE_AUDIO_EVIDENCE("operation permitted allowed banned"),
        AUDIO_CAPTURE_STATE("state sequence operation current_operation engine_generation accepted"),
        AUDIO_DEVICE_EXCEPTION("device exception sequence operation current_operation engine_generation accepted"),
        AUDIO_CAPTURE_CALL("stage method enabled code operation engine_generation"),
        AUDIO_RAW_STATS("track sequence operation current_operation engine_generation accepted rejection_bits bitrate bytes packets"),
        AUDIO_RAW_BUDGET("reason samples"),
        CAPTURE_HEALTH_GATE("operation controller_bits readiness_bits policy_bits video_age_ms audio_age_ms"),
        CAPTURE_OBSERVE("stage operation health http_status result"),
        CAPTURE_BUDGET("reason window_rows total_rows"),
        CAMERA_FACING("stage operation engine_generation source_generation requested actual identity_match code skip_code"),
        VIDEO_ENCODER("target_bitrate actual_bitrate rtt_ms"), VIDEO_RUNTIME("dual_stream code_type codec manufacturer avg_qp render_fps preview_age_ms join_age_ms publish_age_ms"),
        VIDEO_PROCESS_CPU("window_ms cpu_ms"), VIDEO_CONFIG_REQUEST("width height fps bitrate_kbps keyframe_ms strict"),
        UPLINK_NETWORK("available_kbps sent_kbps loss_rate loss_packets expected_packets lastmile_ms"),
        VIDEO_PIPELINE("capture_fps encode_fps send_fps capture_width capture_height encode_width encode_height"),
        CAPTURE_CONFIG_CALL("code"), VIDEO_CAPTURE_CALL("code"), AUDIO_PUBLISH_CALL("code"), VIDEO_PUBLISH_CALL("code"),
        ENCODER_CALL("code"), PREVIEW_CALL("code"), LOCAL_VIEW_CALL("code"), JOIN_CALL("code"),
        SUBSCRIBE_AUDIO_CALL("code"), SUBSCRIBE_VIDEO_CALL("code"), SUBSCRIPTION_ERROR("code"), REMOTE_AUDIO_MUTE_CALL("code"),
        POST_CAPTURE("available width height points mean minimum maximum dark_permille"),
        PRE_ENCODER("available width height points mean minimum maximum dark_permille");
        /**
         * record() drops any call whose value count differs from this field list, and prints
         * values in this order.
         */
        final String[] fields; Event(String fields) { this.fields = fields.split(" "); }
    }
    public enum Stage { POST_CAPTURE, PRE_ENCODER }
    private static final long WINDOW_MS = 600_000, ACTIVITY_MS = 30_000;
    private static final int MAX_ROWS = 512;
    private final LongSupplier clock; private final Consumer<String> sink; private final long startedAt;
    /**
     * last holds, per event, the time of its last written row in five throttle slots; samples
     * holds the last luminance sample time per stage.
     */
    private final EnumMap<Event, Long[]> last = new EnumMap<>(Event.class); private final EnumMap<Stage, Long> samples = new EnumMap<>(Stage.class);
    /**
     * videoStages keeps the first time each of three pipeline boundaries was seen, with -1 meaning
     * never; the CPU fields hold the previous reading for deltas.
     */
    private final long[] videoStages = {-1, -1, -1}; private long videoRuntimeAt = -1, videoCpuAt = -1, videoCpuValue = -1;
    private final long[] rawTimes = {-1, -1, -1, -1, -1}; private long controlStarted, controlUntil; private int controlRows, controlTotal, rawRows; private boolean rawLimitReported;
    private int rows, facingRows;
    private boolean enabled, capturing;

    public LivePublishDiagnostics(LongSupplier clock, Consumer<String> sink) { this(clock, sink, false); }
    /**
     * With only enabled given, capture follows it; capture is never on while diagnostics are off.
     */
    public LivePublishDiagnostics(LongSupplier clock, Consumer<String> sink, boolean enabled) { this(clock, sink, enabled, enabled); }
    public LivePublishDiagnostics(LongSupplier clock, Consumer<String> sink, boolean enabled, boolean capture) { this.clock = clock; this.sink = sink; this.enabled = enabled; this.capturing = enabled && capture; startedAt = clock.getAsLong(); }
    public synchronized boolean captureActive() { long now = clock.getAsLong(); return enabled && capturing && now >= startedAt && now - startedAt < ACTIVITY_MS; }
    public synchronized void stopCapture() {
        if (!capturing) return; capturing = false;
        // Each stage never sampled gets one unavailable row, so the log records its absence; these
        // rows use the general budget.
        for (Stage stage : Stage.values()) if (!samples.containsKey(stage)) record(stage == Stage.POST_CAPTURE ? Event.POST_CAPTURE : Event.PRE_ENCODER, 0, -1, -1, 0, -1, -1, -1, -1);
    }
    public synchronized void stop() { stopCapture(); enabled = false; }

    public synchronized void videoStage(int boundary) {
        if (!enabled || boundary < 1 || boundary > 3) return; long now = clock.getAsLong();
        // Only the first time at each boundary is kept, as the origin of the preview, join and
        // publish ages in VIDEO_RUNTIME.
        if (now < startedAt || now - startedAt >= WINDOW_MS) return; if (videoStages[boundary - 1] < 0) videoStages[boundary - 1] = now;
    }
    public synchronized void videoRuntime(int code, int qp, int fps, IntSupplier dualStream, IntSupplier codec, IntSupplier manufacturer, LongSupplier processMs) {
        if (!enabled) return; long now = clock.getAsLong();
        // Leaves room for both rows: with 510 rows written, the call may still emit two and reach
        // the 512 cap.
        if (now < startedAt || now - startedAt >= WINDOW_MS || rows > MAX_ROWS - 2) return;
        if (videoRuntimeAt >= 0 && (now < videoRuntimeAt || now - videoRuntimeAt < 5_000)) return;
        videoRuntimeAt = now; long processValue = read(processMs); long wall = -1, cpu = -1;
        if (processValue < 0 || processValue > Integer.MAX_VALUE) { videoCpuAt = -1; videoCpuValue = -1; }
        else { if (videoCpuAt >= 0 && now > videoCpuAt && videoCpuValue >= 0 && processValue >= videoCpuValue) { wall = now - videoCpuAt; cpu = processValue - videoCpuValue; } videoCpuAt = now; videoCpuValue = processValue; }
        record(Event.VIDEO_RUNTIME, read(dualStream), code, read(codec), read(manufacturer), qp, fps, age(0, now), age(1, now), age(2, now));
        record(Event.VIDEO_PROCESS_CPU, wall, cpu);
    }
    private long age(int stage, long now) { return videoStages[stage] < 0 || now < videoStages[stage] ? -1 : now - videoStages[stage]; }
    /**
     * A null supplier or anything it throws yields -1, so a failing probe does not break the
     * caller.
     */
    private static long read(IntSupplier supplier) { try { return supplier == null ? -1 : supplier.getAsInt(); } catch (Throwable e) { return -1; } }
    private static long read(LongSupplier supplier) { try { return supplier == null ? -1 : supplier.getAsLong(); } catch (Throwable e) { return -1; } }

    public synchronized void controlWindow() {
        if (!enabled) return;
        // controlRows and the raw-stats budget restart per window, but controlTotal does not, so
        // across windows control rows stop at 1,024.
        controlStarted = clock.getAsLong(); controlUntil = controlStarted + 75_000; controlRows = 0; rawRows = 0; rawLimitReported = false;
        Arrays.fill(rawTimes, -1); last.remove(Event.AUDIO_CAPTURE_STATE); last.remove(Event.AUDIO_DEVICE_EXCEPTION);
        last.remove(Event.AUDIO_CAPTURE_CALL); last.remove(Event.CAPTURE_HEALTH_GATE); last.remove(Event.CAPTURE_OBSERVE);
    }
    public synchronized void sample(Stage stage, byte[] y, int width, int height, int stride, boolean available) {
        if (stage == null || !captureActive()) return; long now = clock.getAsLong(); Long seen = samples.get(stage);
        if (seen != null && (now < seen || now - seen < 1_000)) return; samples.put(stage, now);
        Event event = stage == Stage.POST_CAPTURE ? Event.POST_CAPTURE : Event.PRE_ENCODER;
        // needed is one past the last byte the plane touches: 1920x1080 with stride 2048 gives
        // 1079*2048+1920 = 2,211,712. A shorter buffer records an unavailable row instead.
        long needed = (long) (height - 1) * stride + width;
        if (!available || y == null || width <= 0 || width > 16_384 || height <= 0 || height > 16_384 || stride < width || needed <= 0 || needed > y.length) { record(event, 0, width, height, 0, -1, -1, -1, -1); return; }
        // Sample up to 256 evenly spaced luminance values across the plane.
        long total = (long) width * height; int points = (int) Math.min(256, total); long sum = 0; int min = 255, max = 0, dark = 0;
        // Points spread evenly over pixel indices 0..total-1 and map to row p / width and column p
        // % width, so the first and last pixels are included once points > 1. Values below 16
        // count as dark; 64 dark of 256 gives 250 permille.
        for (int i = 0; i < points; i++) { long p = points == 1 ? 0 : (total - 1) * i / (points - 1); int offset = (int) (p / width * stride + p % width); int value = y[offset] & 0xff; sum += value; min = Math.min(min, value); max = Math.max(max, value); if (value < 16) dark++; }
        record(event, 1, width, height, points, sum / points, min, max, dark * 1_000L / points);
    }
    public synchronized void record(Event event, long... values) {
        if (!enabled || event == null || values == null || values.length != event.fields.length) return;
        // Publish-state events throttle per state value and CAPTURE_OBSERVE per stage value, so a
        // change is not swallowed by the previous row's throttle; out-of-range groups share slot
        // 4.
        int group = event == Event.AUDIO_PUBLISH_STATE || event == Event.VIDEO_PUBLISH_STATE ? (int) safe("state", values[1]) : event == Event.CAPTURE_OBSERVE ? (int) values[0] : 0;
        if (group < 0 || group > 4) group = 4; Long[] groups = last.get(event); if (groups == null) { groups = new Long[5]; last.put(event, groups); }
        long now = clock.getAsLong(); boolean capture = event == Event.AUDIO_CAPTURE_STATE || event == Event.AUDIO_DEVICE_EXCEPTION || event == Event.AUDIO_CAPTURE_CALL || event == Event.AUDIO_RAW_STATS || event == Event.AUDIO_RAW_BUDGET, facing = event == Event.CAMERA_FACING;
        boolean control = capture || event == Event.CAPTURE_HEALTH_GATE || event == Event.CAPTURE_OBSERVE;
        if (facing) { if (now < startedAt || facingRows >= 64) return; }
        else if (control) { if (now < startedAt || now >= controlUntil || controlRows >= 256 || controlTotal >= 1_024) return; }
        else if (now < startedAt || now - startedAt >= WINDOW_MS || rows >= MAX_ROWS) return;
        // Raw audio stats are capped at 128 rows per window, and the first dropped row writes one
        // AUDIO_RAW_BUDGET row through record(). After the first 20 s of a window, each track is
        // limited to one row per 500 ms.
        if (event == Event.AUDIO_RAW_STATS) { int track = (int) values[0]; if (track < 0 || track > 3) track = 4; if (rawRows >= 128) { if (!rawLimitReported) { rawLimitReported = true; record(Event.AUDIO_RAW_BUDGET, 1, rawRows); } return; } if (now - controlStarted >= 20_000 && rawTimes[track] >= 0 && now - rawTimes[track] < 500) return; rawTimes[track] = now; rawRows++; }
        // Throughput events repeat at most every 5 s and others every 1 s; audio capture and
        // camera-facing rows skip this throttle.
        int duration = event == Event.LOCAL_AUDIO_UPLINK || event == Event.LOCAL_VIDEO_UPLINK || event == Event.VIDEO_PIPELINE || event == Event.VIDEO_ENCODER || event == Event.UPLINK_NETWORK ? 5_000 : 1_000;
        if (!capture && !facing && groups[group] != null && (now < groups[group] || now - groups[group] < duration)) return; groups[group] = now;
        // Counters move before the sink is called, so a row the sink rejects still uses budget.
        if (facing) facingRows++; else if (control) { controlRows++; controlTotal++; } else rows++;
        StringBuilder row = new StringBuilder("event=").append(event.name());
        for (int i = 0; i < values.length; i++) row.append(' ').append(event.fields[i]).append('=').append(safe(event.fields[i], values[i]));
        // The budget notice goes straight to the sink when a control cap is reached, so it costs
        // no budget; reason 2 marks the lifetime cap and 1 the per-window cap.
        try { sink.accept(row.toString()); if (control && (controlRows == 256 || controlTotal == 1_024)) sink.accept("event=CAPTURE_BUDGET reason=" + (controlTotal == 1_024 ? 2 : 1) + " window_rows=" + controlRows + " total_rows=" + controlTotal); }
        catch (RuntimeException ignored) { }
    }

    private static long safe(String field, long value) {
        // code keeps any int, including negatives, while every other field must be non-negative or
        // prints as -1.
        if ("code".equals(field)) return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? value : -1;
        if ("dual_stream".equals(field)) return value >= 0 && value <= 1 ? value : -1;
        if ("code_type".equals(field) || "codec".equals(field) || "manufacturer".equals(field)) return value >= 0 && value <= 255 ? value : -1;
        if ("avg_qp".equals(field)) return value >= 0 && value <= 255 ? value : -1;
        // Upper bounds include 3 for state and previous, 5 for connection_state, 1 for reason and
        // available, and 1,000 for any fps and dark_permille. Any width or height is capped at
        // 16,384 and bytes at 2^50. A state of 7 therefore prints as -1 and lands in throttle slot
        // 4.
        long maximum = "bytes".equals(field) ? 1_125_899_906_842_624L : "state".equals(field) || "previous".equals(field) ? 3 : "connection_state".equals(field) ? 5 : "reason".equals(field) || "available".equals(field) ? 1 : field.endsWith("fps") || "dark_permille".equals(field) ? 1_000 : field.endsWith("width") || field.endsWith("height") ? 16_384 : "points".equals(field) ? 256 : "mean".equals(field) || "minimum".equals(field) || "maximum".equals(field) ? 255 : Integer.MAX_VALUE;
        return value >= 0 && value <= maximum ? value : -1;
    }
}
