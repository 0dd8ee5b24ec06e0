/*
 * Tracks whether one publish attempt has joined and whether each required medium has proof of
 * sending, and reduces that to a phase string and a bitmask of missing evidence. begin resets
 * everything for a new attempt. requirements, state, firstPacket and the stats methods then set
 * the flags. Byte counters are kept between stats calls so that growth can be detected. Any event
 * that invalidates a medium's proof also drops its stored byte sample, so growth must be rebuilt
 * from a fresh baseline.
 */
package com.chat.base.live;

final class LivePublishReadiness {
    /**
     * Upper bound that counter accepts for byte counts; a negative or larger count is an invalid
     * sample.
     */
    private static final long MAX_BYTES = 1L << 50;
    private static final int MAX_FPS = 1000, MAX_DIMENSION = 16384;
    private boolean joined, audioRequired = true, videoRequired, captureRequired = true, audioPublished, audioPacket;
    private boolean audioGrowth, audioConfirmation, videoPublished, videoPacket, videoGrowth, videoEvidence;
    /**
     * -1 means no baseline yet; growth is reported only when a later sample exceeds a stored
     * non-negative one.
     */
    private long audioBytes = -1L, videoBytes = -1L;

    void begin(boolean video) {
        audioConfirmation = false;
        captureRequired = audioRequired = true;
        videoRequired = video;
        joined = videoEvidence = videoPacket = audioPacket = videoPublished = audioPublished = false;
        clearAudio();
        clearVideo();
    }

    void audioConfirmation(boolean allowed) {
        // Flipping confirmation either way discards the audio baseline, so growth measured under
        // the old setting cannot carry over.
        if (audioConfirmation != allowed) clearAudio();
        audioConfirmation = allowed;
    }

    void audioEvidenceLost() {
        audioConfirmation = false;
        audioPacket = false;
        clearAudio();
    }

    void requirements(boolean audio, boolean video, boolean capture) {
        if (audioRequired != audio) {
            audioPacket = false;
            clearAudio();
        }
        // A change in whether video is required drops all video proof, including publication; a
        // change only in the capture requirement keeps videoPublished and drops just evidence,
        // packet and growth.
        if (videoRequired != video) {
            videoEvidence = videoPacket = videoPublished = false;
            clearVideo();
        } else if (captureRequired != capture) {
            videoEvidence = videoPacket = false;
            clearVideo();
        }
        audioRequired = audio;
        videoRequired = video;
        captureRequired = capture;
    }

    private void clearAudio() {
        audioGrowth = false;
        audioBytes = -1L;
    }

    void resetAudioSamples() {
        audioPacket = false;
        clearAudio();
    }

    private void clearVideo() {
        videoGrowth = false;
        videoBytes = -1L;
    }

    void joined() {
        joined = true;
    }

    void state(boolean video, int state) {
        if (video) {
            // Only states 2 and 3 are accepted, and 3 means published; leaving 3 also clears
            // proof, so 3 then 2 clears while 2 then 2 does not.
            boolean clear = state < 2 || state > 3 || (videoPublished && state != 3);
            videoPublished = state == 3;
            if (clear) {
                videoPacket = videoEvidence = false;
                clearVideo();
            }
        } else {
            // For audio, an out-of-range state also withdraws confirmation, which blocks later
            // stats from promoting audio to published.
            if (state < 2 || state > 3) audioConfirmation = false;
            boolean clear = state < 2 || state > 3 || (audioPublished && state != 3);
            audioPublished = state == 3;
            if (clear) {
                audioPacket = false;
                clearAudio();
            }
        }
    }

    void firstPacket(boolean video) {
        if (video) videoPacket = true;
        else audioPacket = true;
    }

    void audioStats(int bitrate, long bytes, long packets) {
        if (!(audioPublished || audioConfirmation) || !audioRequired || !counter(bytes) || packets <= 0L
                || packets > Integer.MAX_VALUE || bitrate <= 0) {
            clearAudio();
            return;
        }
        // The first valid call only stores a baseline; for example, 500 then 800 sets growth, and
        // 800 then 800 clears it.
        audioGrowth = audioBytes >= 0L && bytes > audioBytes;
        audioBytes = bytes;
        // Confirmation plus observed growth marks audio as published even without a state 3
        // report.
        if (audioConfirmation && audioGrowth) audioPublished = true;
    }

    /**
     * Returns -1 for an invalid sample and also drops the packet flag, 0 when nothing new is
     * learned, and 1 when bytes pass the baseline. Unlike audioStats, a zero bitrate or zero
     * packets is valid but leaves the baseline untouched, and growth is never cleared here.
     */
    int audioFreshStats(int bitrate, long bytes, long packets) {
        if (!((audioPublished || audioConfirmation) && audioRequired && counter(bytes) && packets >= 0L && packets <= Integer.MAX_VALUE && bitrate >= 0)) {
            resetAudioSamples();
            return -1;
        }
        if (bitrate == 0 || packets == 0L) return 0;
        if (audioBytes < 0L) {
            audioBytes = bytes;
            return 0;
        }
        if (bytes <= audioBytes) return 0;
        audioBytes = bytes;
        audioGrowth = true;
        if (audioConfirmation) audioPublished = true;
        return 1;
    }

    void videoSendStats(int bitrate, long bytes, int fps) {
        if (!videoPublished || !counter(bytes) || bitrate <= 0 || !positiveFps(fps)) {
            clearVideo();
            return;
        }
        videoGrowth = videoBytes >= 0L && bytes > videoBytes;
        videoBytes = bytes;
    }

    void videoStats(int captureFps, int encodeFps, int sendFps, int captureWidth, int captureHeight, int encodeWidth, int encodeHeight) {
        // Capture rate and size count only when captureRequired is set; encode and send values are
        // always checked.
        videoEvidence = (!captureRequired || (positiveFps(captureFps) && dimension(captureWidth) && dimension(captureHeight)))
                && positiveFps(encodeFps) && positiveFps(sendFps) && dimension(encodeWidth) && dimension(encodeHeight);
    }

    String phase() {
        if (!joined) return "CONNECTING";
        // For each required medium, proof needs publication plus either a first packet or counter
        // growth; video also needs videoEvidence.
        if ((audioRequired && (!audioPublished || (!audioPacket && !audioGrowth)))
                || (videoRequired && (!videoPublished || (!videoPacket && !videoGrowth) || !videoEvidence))) return "JOINED";
        return "PUBLISHING";
    }

    int missingEvidence() {
        // Each missing proof sets its own bit; for example, a joined session whose audio is
        // complete and whose required video has no publication, packet, growth or evidence returns
        // 8|16|32 = 56.
        return (!joined ? 1 : 0) | (audioRequired && !audioPublished ? 2 : 0)
                | (audioRequired && !audioPacket && !audioGrowth ? 4 : 0)
                | (videoRequired && !videoPublished ? 8 : 0)
                | (videoRequired && !videoPacket && !videoGrowth ? 16 : 0)
                | (videoRequired && !videoEvidence ? 32 : 0);
    }

    private static boolean counter(long value) { return value >= 0L && value <= MAX_BYTES; }
    private static boolean positiveFps(int fps) { return fps > 0 && fps <= MAX_FPS; }
    private static boolean dimension(int value) { return value > 0 && value <= MAX_DIMENSION; }
}
