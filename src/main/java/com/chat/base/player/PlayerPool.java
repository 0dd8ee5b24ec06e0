/*
 * Keeps up to two player sessions keyed by media session id and hands visible ownership from a
 * current session to a pending one. prepare reuses a session for the same generation, replaces an
 * older generation in its slot, or evicts an idle record when both slots are taken. activate marks
 * a session pending; the adapter's first visible frame then calls commitVisibleCurrent, which
 * promotes it and deactivates the previous owner, while a terminal failure calls abandonPending.
 * Most methods reach a session only through active, which needs an exact token match.
 * latestGenerations outlives records so a released generation cannot be prepared again.
 */
package com.chat.base.player;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Owns at most two player sessions and coordinates transitions between them.
 * The latest generation seen per media session is remembered so stale tokens cannot revive a released session.
 */
public final class PlayerPool {
    /**
     * Decoder slots; a new media session beyond this count needs an eviction.
     */
    private static final int MAX_DECODERS = 2;
    private static final int MAX_LATEST_GENERATIONS = 128;
    interface FailureObserver {
        void onFailure(PlayerSession.Token token);
    }

    private final Map<String, Record> records = new LinkedHashMap<>();
    /**
     * Insertion-ordered, so once 129 media sessions are stored the earliest inserted one is
     * dropped; after that, prepare checks that session only against its record, if any.
     */
    private final Map<String, Long> latestGenerations = new LinkedHashMap<String, Long>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > MAX_LATEST_GENERATIONS;
        }
    };
    private final AliyunPlayerAdapter.BackendFactory backendFactory;
    private final FailureObserver failureObserver;
    /**
     * Media session whose first frame became visible; pendingMediaSessionId is the one activated
     * but not yet visible.
     */
    private String currentMediaSessionId;
    private String pendingMediaSessionId;
    /**
     * Highest accepted layout sample id; a layout needs a strictly larger id, and this returns to
     * 0 when the pool empties.
     */
    private long latestLayoutSample;
    private SurfaceLayout lastLayout;

    PlayerPool(AliyunPlayerAdapter.BackendFactory backendFactory) {
        this(backendFactory, token -> {});
    }

    PlayerPool(
            AliyunPlayerAdapter.BackendFactory backendFactory,
            FailureObserver failureObserver
    ) {
        this.backendFactory = backendFactory;
        // A null observer becomes a no-op, so abandonPending can call it without a check.
        this.failureObserver = failureObserver == null ? token -> {} : failureObserver;
    }

    boolean prepare(
            PlayerSession.Token token,
            ShortDramaPlayerBridge.Media media,
            ShortDramaPlayerBridge.PlaybackIntent intent
    ) {
        // For a new session transition 0 is accepted, but an existing session already at a higher
        // transition makes this return false, because setTransitionId rejects smaller ids.
        return prepare(token, media, intent, 0L);
    }

    boolean prepare(
            PlayerSession.Token token,
            ShortDramaPlayerBridge.Media media,
            ShortDramaPlayerBridge.PlaybackIntent intent,
            long transitionId
    ) {
        Record record = records.get(token.mediaSessionId);
        Long latest = latestGenerations.get(token.mediaSessionId);
        // The token is older than the newest generation seen for its media session.
        if (latest != null && token.sourceGeneration < latest) {
            return false;
        }
        // A known generation without a record has already been released and must not be prepared again.
        if (latest != null && token.sourceGeneration == latest && record == null) {
            return false;
        }
        // Same generation reuses the session, whose prepare returns true without reloading once
        // prepared. Example: record at generation 3, token 3 reuses it; token 4 releases the
        // generation 3 player and falls through, and put overwrites the same key.
        if (record != null) {
            if (token.sourceGeneration < record.latestGeneration) {
                return false;
            }
            if (token.sourceGeneration == record.latestGeneration) {
                if (record.session == null || !record.session.token().sameMedia(token)) {
                    return false;
                }
                return record.session.setTransitionId(transitionId)
                        && record.session.prepare(media, intent);
            }
            // A newer generation for the same media session replaces the stale player
            // rather than consuming a second decoder slot.
            if (record.session != null) {
                record.session.release();
            }
        } else if (records.size() >= MAX_DECODERS) {
            // Evict a record that is neither current nor pending; while a current session exists,
            // only a record that was current before may be evicted.
            String evictionKey = null;
            // Records iterate in insertion order, so the oldest qualifying one is evicted. With
            // records A current and B pending nothing qualifies and prepare returns false; with no
            // current session any non-pending record qualifies.
            for (Map.Entry<String, Record> entry : records.entrySet()) {
                if (!entry.getKey().equals(currentMediaSessionId)
                        && !entry.getKey().equals(pendingMediaSessionId)
                        && (currentMediaSessionId == null || entry.getValue().wasCurrent)) {
                    evictionKey = entry.getKey();
                    break;
                }
            }
            if (evictionKey == null) {
                return false;
            }
            Record evicted = records.remove(evictionKey);
            if (evicted.session != null) {
                evicted.session.release();
            }
        }
        PlayerSession session = new PlayerSession(
                token,
                new AliyunPlayerAdapter(backendFactory)
        );
        // Both listeners capture this token, so callbacks from a later-replaced player fail
        // active's check and do nothing.
        session.setVisibleFrameListener(() -> commitVisibleCurrent(token));
        session.setTerminalFailureListener(() -> abandonPending(token));
        Record replacement = new Record(token.sourceGeneration, session);
        // True only when this replaces the current media session's generation; otherwise
        // commitVisibleCurrent sets it later.
        replacement.wasCurrent = token.mediaSessionId.equals(currentMediaSessionId);
        records.put(token.mediaSessionId, replacement);
        // Recorded before prepare runs, so this generation counts as seen even if preparing
        // returns false.
        latestGenerations.put(token.mediaSessionId, token.sourceGeneration);
        return session.setTransitionId(transitionId) && session.prepare(media, intent);
    }

    boolean activate(
            PlayerSession.Token token,
            ShortDramaPlayerBridge.PlaybackIntent intent,
            String audioLeaseId
    ) {
        // Unknown or stale tokens fail here before any surface change.
        PlayerSession session = active(token);
        if (session == null) return false;
        // Reset offset, preview and layout of the surface before it becomes visible.
        session.setSurfaceOffset(0f, 0f);
        session.setSurfacePreview(false);
        // Applies the last accepted layout so the new session uses the same frames as the others.
        if (lastLayout != null) {
            session.setSurfaceLayout(lastLayout, lastLayout.frameFor(token.episodeId));
        }
        // Reactivating the current session leaves the pending slot untouched.
        if (token.mediaSessionId.equals(currentMediaSessionId)) {
            return session.activate(intent, audioLeaseId);
        }
        // The session only becomes "current" after its first visible frame. Until then,
        // the currently visible session keeps ownership.
        if (pendingMediaSessionId != null
                && !pendingMediaSessionId.equals(token.mediaSessionId)
                && !pendingMediaSessionId.equals(currentMediaSessionId)) {
            // The earlier pending session never became visible; it is deactivated but its record
            // stays, so only the newest activation waits for a first frame.
            Record abandoned = records.get(pendingMediaSessionId);
            if (abandoned != null && abandoned.session != null) {
                abandoned.session.deactivate();
            }
        }
        // Set before activation so a first-frame or failure callback finds it pending; a failed
        // activation clears it only if no callback already changed it.
        pendingMediaSessionId = token.mediaSessionId;
        boolean activated = session.activate(intent, audioLeaseId);
        if (!activated && token.mediaSessionId.equals(pendingMediaSessionId)) {
            pendingMediaSessionId = null;
        }
        return activated;
    }

    boolean setIntent(
            PlayerSession.Token token,
            ShortDramaPlayerBridge.PlaybackIntent intent,
            String audioLeaseId
    ) {
        PlayerSession session = active(token);
        return session != null && session.setIntent(intent, audioLeaseId);
    }

    boolean preload(
            PlayerSession.Token token,
            ShortDramaPlayerBridge.Media media,
            long budgetBytes,
            long maxDurationMs
    ) {
        PlayerSession session = active(token);
        return session != null && session.preload(media, budgetBytes, maxDurationMs);
    }

    boolean cancelPreload(PlayerSession.Token token) {
        PlayerSession session = active(token);
        return session != null && session.cancelPreload();
    }

    boolean stopAudio(PlayerSession.Token token, String audioLeaseId) {
        PlayerSession session = active(token);
        return session != null && session.stopAudio(audioLeaseId);
    }

    /**
     * Sent to every prepared session, whatever its token, with the same lease id.
     */
    void stopAllAudio(String audioLeaseId) {
        for (Record record : records.values()) {
            if (record.session != null) {
                record.session.stopAudio(audioLeaseId);
            }
        }
    }

    /**
     * Pauses every session, not only the current one.
     */
    void pauseAllForHostInterruption() {
        for (Record record : records.values()) {
            if (record.session != null) {
                record.session.pauseForHostInterruption();
            }
        }
    }

    boolean release(PlayerSession.Token token) {
        Record record = records.get(token.mediaSessionId);
        PlayerSession session = active(token);
        if (session == null) return false;
        session.setSurfacePreview(false);
        boolean released = session.release();
        if (released) {
            records.remove(token.mediaSessionId);
            if (token.mediaSessionId.equals(currentMediaSessionId)) currentMediaSessionId = null;
            if (token.mediaSessionId.equals(pendingMediaSessionId)) pendingMediaSessionId = null;
            // Layout state resets only when no record remains; latestGenerations keeps this
            // generation, so prepare refuses it afterwards.
            if (records.isEmpty()) {
                latestLayoutSample = 0L;
                lastLayout = null;
            }
        }
        return released;
    }

    /**
     * Unlike release, also forgets all generations, so any earlier token can be prepared again.
     */
    void releaseAll() {
        for (Record record : records.values()) {
            if (record.session != null) {
                record.session.release();
                record.session = null;
            }
        }
        latestLayoutSample = 0L;
        lastLayout = null;
        records.clear();
        latestGenerations.clear();
        currentMediaSessionId = null;
        pendingMediaSessionId = null;
    }

    boolean contains(PlayerSession.Token token) {
        return active(token) != null;
    }

    boolean setTransitionId(PlayerSession.Token token, long transitionId) {
        PlayerSession session = active(token);
        return session != null && session.setTransitionId(transitionId);
    }

    boolean readyToSwap(PlayerSession.Token token, long transitionId) {
        PlayerSession session = active(token);
        return session != null && session.readyToSwap(transitionId);
    }

    /**
     * True when a live token belongs to a media session other than the current one.
     */
    boolean replacesCurrent(PlayerSession.Token token) {
        return active(token) != null
                && currentMediaSessionId != null
                && !currentMediaSessionId.equals(token.mediaSessionId);
    }

    PlayerSession.Token currentToken() {
        if (currentMediaSessionId == null) return null;
        Record current = records.get(currentMediaSessionId);
        return current == null || current.session == null ? null : current.session.token();
    }

    boolean isPreloaded(PlayerSession.Token token) {
        PlayerSession session = active(token);
        return session != null && session.isPreloaded();
    }

    boolean isActivated(PlayerSession.Token token) {
        PlayerSession session = active(token);
        return session != null && session.isActivated();
    }

    boolean applySurfaceLayout(PlayerSession.Token token, SurfaceLayout layout) {
        PlayerSession owner = active(token);
        // Only the current or pending session may drive layout, and sample ids must increase:
        // after sample 7, samples 7 and 6 are ignored.
        if (owner == null
                || layout == null
                || !layout.isValid()
                || layout.sampleId <= latestLayoutSample
                || (!token.mediaSessionId.equals(currentMediaSessionId)
                        && !token.mediaSessionId.equals(pendingMediaSessionId))) {
            return false;
        }
        latestLayoutSample = layout.sampleId;
        lastLayout = layout;
        for (Record record : records.values()) {
            PlayerSession session = record.session;
            if (session == null) continue;
            SurfaceLayout.Frame frame = layout.frameFor(session.token().episodeId);
            session.setSurfaceLayout(layout, frame);
            // The owner's preview is always off; another session previews only after rendering a
            // frame and when its frame intersects the layout.
            session.setSurfacePreview(session != owner
                    && session.hasRenderedFrame()
                    && layout.intersects(frame));
        }
        return true;
    }

    boolean applySurfaceGesture(
            PlayerSession.Token token,
            ShortDramaPlayerBridge.Gesture gesture
    ) {
        PlayerSession session = active(token);
        if (session == null || gesture == null) return false;
        // Only the "end" phase animates, over settleMs or 0 if absent; other phases move surfaces
        // at once.
        boolean settling = "end".equals(gesture.phase);
        long settleMs = gesture.settleMs == null ? 0L : gesture.settleMs;
        long animationMs = settling ? settleMs : 0L;
        PlayerSession incoming = gesture.hasIncoming()
                ? sessionForEpisode(gesture.incomingEpisodeId, token)
                : null;
        applySurfaceOffset(session, gesture.primaryDy, animationMs);
        if (incoming != null) {
            applySurfaceOffset(incoming, gesture.incomingDy, animationMs);
            // Previewed only when moved by more than one pixel: incomingDy 0.5 hides it, 1.5 shows
            // it.
            incoming.setSurfacePreview(Math.abs(gesture.incomingDy) > 1d);
        }
        if (settling && (gesture.cancelled || !gesture.hasIncoming())) {
            // A cancelled settle, or one without an incoming session, clears all previews
            // and resets the offsets of the other sessions.
            for (Record record : records.values()) {
                if (record.session == null) continue;
                record.session.setSurfacePreview(false);
                if (record.session != session) record.session.setSurfaceOffset(0f, 0f);
            }
        }
        return true;
    }

    private void applySurfaceOffset(PlayerSession session, double dyPx, long animationMs) {
        float value = (float) dyPx;
        if (animationMs > 0L) session.animateSurfaceOffset(0f, value, animationMs);
        else session.setSurfaceOffset(0f, value);
    }

    /**
     * Returns the first rendered session for the episode in insertion order, skipping the token's
     * own session.
     */
    private PlayerSession sessionForEpisode(
            String episodeId,
            PlayerSession.Token excluding
    ) {
        if (episodeId == null) return null;
        for (Record record : records.values()) {
            PlayerSession candidate = record.session;
            if (candidate != null
                    && !candidate.token().sameMedia(excluding)
                    && candidate.token().episodeId.equals(episodeId)
                    && candidate.hasRenderedFrame()) {
                return candidate;
            }
        }
        return null;
    }

    boolean sourceExpired(PlayerSession.Token token, long nowMs) {
        PlayerSession session = active(token);
        // An unknown or stale token counts as expired.
        return session == null || session.sourceExpired(nowMs);
    }

    private static final class Record {
        final long latestGeneration;
        PlayerSession session;
        /**
         * Set once the record's session became current; while another session is current, only
         * such records can be evicted.
         */
        boolean wasCurrent;

        Record(long latestGeneration, PlayerSession session) {
            this.latestGeneration = latestGeneration;
            this.session = session;
        }
    }

    /**
     * Generation and full token must both match, so a token with the right media session and
     * generation but another episode or page gets nothing.
     */
    private PlayerSession active(PlayerSession.Token token) {
        Record record = records.get(token.mediaSessionId);
        if (record == null || record.latestGeneration != token.sourceGeneration) return null;
        if (record.session != null && record.session.token().sameMedia(token)) return record.session;
        return null;
    }

    /**
     * Runs from the visible-frame callback and acts only while the token is still pending, so a
     * late frame from a replaced or superseded session cannot take ownership.
     */
    private void commitVisibleCurrent(PlayerSession.Token token) {
        PlayerSession session = active(token);
        if (session == null || !token.mediaSessionId.equals(pendingMediaSessionId)) {
            return;
        }
        String previousMediaSessionId = currentMediaSessionId;
        currentMediaSessionId = token.mediaSessionId;
        pendingMediaSessionId = null;
        Record activatedRecord = records.get(token.mediaSessionId);
        if (activatedRecord != null) {
            activatedRecord.wasCurrent = true;
        }
        if (previousMediaSessionId != null
                && !previousMediaSessionId.equals(token.mediaSessionId)) {
            Record previous = records.get(previousMediaSessionId);
            if (previous != null && previous.session != null) {
                // The prior owner yields only once the pending session has shown its first frame.
                previous.session.deactivate();
            }
        }
    }

    /**
     * Runs on terminal failure of the pending session: the observer hears first, then the record
     * is removed and the player released; a failing session that is not pending is left alone.
     */
    private void abandonPending(PlayerSession.Token token) {
        PlayerSession session = active(token);
        if (session == null || !token.mediaSessionId.equals(pendingMediaSessionId)) return;
        pendingMediaSessionId = null;
        failureObserver.onFailure(token);
        records.remove(token.mediaSessionId);
        session.release();
    }
}
