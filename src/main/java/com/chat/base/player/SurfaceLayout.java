/*
 * Immutable snapshot of a page's player-surface rectangle plus up to three per-episode frame
 * offsets, with range checks and lookup. The constructor copies frames into an unmodifiable list.
 * Callers should pass isValid before using frameFor, which dereferences frames and each frame's
 * episodeId.
 */
package com.chat.base.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class SurfaceLayout {
    public static final class Frame {
        public final String episodeId;
        public final double x;
        public final double y;

        public Frame(String episodeId, double x, double y) {
            this.episodeId = episodeId;
            this.x = x;
            this.y = y;
        }
    }

    public final long sampleId;
    public final double cssWidth;
    public final double left;
    public final double top;
    public final double width;
    public final double height;
    public final List<Frame> frames;

    public SurfaceLayout(
            long sampleId,
            double cssWidth,
            double left,
            double top,
            double width,
            double height,
            List<Frame> frames) {
        this.sampleId = sampleId;
        this.cssWidth = cssWidth;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.frames = frames == null ? null : Collections.unmodifiableList(new ArrayList<>(frames));
    }

    /**
     * Every coordinate must be finite and at most 20000 in magnitude. left + width may exceed
     * cssWidth by up to 1: with cssWidth 375 and left 0, width 376 passes and 377 fails. A
     * repeated episodeId fails because HashSet.add returns false.
     */
    public boolean isValid() {
        if (sampleId < 1 || !positive(cssWidth) || !positive(width) || !positive(height) ||
                !finite(left) || !finite(top) || left < 0 || top < 0 ||
                left + width > cssWidth + 1 || frames == null || frames.size() > 3) return false;
        HashSet<String> episodeIds = new HashSet<>();
        for (Frame frame : frames) {
            if (frame == null || frame.episodeId == null || frame.episodeId.trim().isEmpty() ||
                    !episodeIds.add(frame.episodeId) || !finite(frame.x) || !finite(frame.y)) return false;
        }
        return true;
    }

    public Frame frameFor(String episodeId) {
        for (Frame frame : frames) {
            if (frame.episodeId.equals(episodeId)) return frame;
        }
        return null;
    }

    /**
     * The frame offset is tested against a surface of the layout's own size at the origin. With
     * width 100, x -100 gives x + width = 0, which is not > 0, so the result is false.
     */
    public boolean intersects(Frame frame) {
        return frame != null && frame.x < width && frame.x + width > 0 &&
                frame.y < height && frame.y + height > 0;
    }

    private static boolean finite(double value) {
        return Double.isFinite(value) && Math.abs(value) <= 20000;
    }

    private static boolean positive(double value) {
        return finite(value) && value > 0;
    }
}
