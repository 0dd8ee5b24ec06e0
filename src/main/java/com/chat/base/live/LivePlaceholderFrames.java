/*
 * Renders one still picture into an I420 byte buffer and, once started, pushes it to an RTC engine
 * as an external camera track every 200 ms on a private worker thread. A volatile generation
 * counter ties each push loop to the start() that created it. stop(), afterStop() and close() bump
 * it, so queued pushes return without work. Because the buffer is swapped through a volatile
 * field, calling image() while running changes the picture from the next push on.
 */
package com.chat.base.live;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.alivc.rtc.AliRtcEngine;

final class LivePlaceholderFrames {
    interface Result { void frame(int code); }
    private final HandlerThread thread = new HandlerThread("live-placeholder");
    private final Handler handler, worker;
    private volatile AliRtcEngine engine; private Result result;
    private volatile long generation; private int failures;
    private volatile FramePixels pixels; private int width = 1080, height = 1920;
    LivePlaceholderFrames(Handler handler) { this.handler = handler; thread.start(); worker = new Handler(thread.getLooper()); }
    void image(Bitmap source, int wanted, int wantedHeight) {
        // Sides must be even because the U and V planes are half width and half height; each side
        // is limited to 2..1920.
        if (wanted < 2 || wantedHeight < 2 || wanted > 1920 || wantedHeight > 1920 || wanted % 2 != 0 || wantedHeight % 2 != 0) throw new IllegalArgumentException("INVALID_CANVAS");
        width = wanted; height = wantedHeight;
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(frame); canvas.drawColor(Color.rgb(20, 37, 60));
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Scales the source to fit without cropping and centres it, leaving background bars; e.g.
        // a 1000x1000 source on 1080x1920 scales by 1.08 to 1080x1080, drawn from y 420 to 1500.
        if (source != null) { float scale = Math.min(width / (float) source.getWidth(), height / (float) source.getHeight()), bw = source.getWidth() * scale, bh = source.getHeight() * scale; canvas.drawBitmap(source, null, new RectF((width - bw) / 2f, (height - bh) / 2f, (width + bw) / 2f, (height + bh) / 2f), paint); }
        else { paint.setColor(Color.WHITE); paint.setTextSize(Math.max(20, width / 12)); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText("融言直播", width / 2f, height / 2f, paint); }
        int[] argb = new int[width * height]; frame.getPixels(argb, 0, width, 0, 0, width, height); frame.recycle();
        // Convert ARGB pixels to an I420 frame: full Y plane, then subsampled U and V planes.
        byte[] yuv = new byte[width * height * 3 / 2]; int u = width * height;
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) { int value = argb[y * width + x], r = value >> 16 & 0xff, gg = value >> 8 & 0xff, b = value & 0xff;
            yuv[y * width + x] = (byte) clamp(((66 * r + 129 * gg + 25 * b + 128) >> 8) + 16);
            // Chroma takes only the top-left pixel of each 2x2 block, not an average; for
            // 1080x1920, U starts at byte 2,073,600 and V at 2,592,000 in a 3,110,400-byte buffer.
            if ((y & 1) == 0 && (x & 1) == 0) { int offset = y / 2 * (width / 2) + x / 2; yuv[u + offset] = (byte) clamp(((-38 * r - 74 * gg + 112 * b + 128) >> 8) + 128); yuv[u + width * height / 4 + offset] = (byte) clamp(((112 * r - 94 * gg - 18 * b + 128) >> 8) + 128); } }
        pixels = new FramePixels(yuv, width, height);
    }
    /**
     * stop() runs first so an earlier loop is invalidated before the new token is taken; with no
     * picture yet, a 1080x1920 text frame is built.
     */
    void start(AliRtcEngine target, Result callback) { stop(); engine = target; result = callback; failures = 0; if (pixels == null) image(null, width, height);
        target.setExternalVideoSource(true, false, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera, AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeFill);
        long token = ++generation; worker.post(() -> push(token));
    }
    private void push(long token) {
        // Runs on the worker thread; engine, pixels and callback are read once into locals because
        // stop() or image() may change them from another thread mid-push.
        if (token != generation || engine == null) return; AliRtcEngine target = engine;
        FramePixels current = pixels; Result callback = result;
        AliRtcEngine.AliRtcRawDataFrame frame = new AliRtcEngine.AliRtcRawDataFrame(); frame.format = AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatI420; frame.width = current.width; frame.height = current.height; frame.frame = current.bytes; frame.lineSize = new int[]{current.width, current.width / 2, current.width / 2, 0}; frame.videoFrameLength = current.bytes.length; frame.timestamp = SystemClock.elapsedRealtime(); frame.rotation = 0;
        if (token != generation || target == null) return;
        int code = target.pushExternalVideoFrame(frame, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera); if (token != generation) return;
        // A zero result clears the count, while 25 failures in a row (about 5 s of pushes) stop
        // the loop on the handler thread. There the token is checked again, so a newer start() is
        // not cancelled.
        if (code == 0) failures = 0; else if (++failures >= 25) { handler.post(() -> { if (token == generation) { stop(); if (callback != null) callback.frame(code); } }); return; }
        worker.postDelayed(() -> push(token), 200);
    }
    void stop() { ++generation; engine = null; result = null; }
    boolean active() { return engine != null; }
    /**
     * The action is queued behind any push already waiting on the worker, so it runs after an
     * in-flight push has returned.
     */
    void afterStop(Runnable action) { stop(); worker.post(action); }
    void close() { stop(); thread.quitSafely(); }
    private static int clamp(int value) { return Math.max(0, Math.min(255, value)); }
    private static final class FramePixels {
        final byte[] bytes; final int width, height;
        FramePixels(byte[] bytes, int width, int height) { this.bytes = bytes; this.width = width; this.height = height; }
    }
}
