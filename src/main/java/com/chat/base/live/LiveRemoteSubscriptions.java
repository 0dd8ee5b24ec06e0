/*
 * Tracks remote publishers in a live room and decides, per peer and per audio, video and screen
 * track, whether to subscribe or unsubscribe through the Adapter. Peers are created on demand
 * within a capacity limit, get a mode from the authorized map, and are pruned once offline,
 * unauthorized and idle. Every public entry point checks a generation number, and every change
 * ends in syncPeer, which works out eligibility and lets reconcile issue requests or cancels.
 * Failed calls are retried through the retry consumer with captured version numbers, and a cancel
 * that cannot complete ends the session.
 */
package com.chat.base.live;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class LiveRemoteSubscriptions {
    enum Track { AUDIO, VIDEO, SCREEN }
    /**
     * subscribe returns 0 when the start or stop call succeeded; any other value counts as
     * failure. silence is tried after a failed unsubscribe and by default returns -1, so the first
     * failed cancel fails closed; the default failedClosed throws, and the exception leaves
     * whichever public method set off the cancel.
     */
    interface Adapter {
        int subscribe(String uid, Track track, boolean subscribe);
        default int silence(String uid, Track track) { return -1; }
        default void failedClosed() { throw new IllegalStateException("REMOTE_REVOCATION_FAILED"); }
    }

    /**
     * Per-track progress for one peer. version and cancelVersion are bumped whenever queued
     * retries must be dropped; closures capture them and do nothing if they changed. attempts and
     * cancelAttempts count calls within the current eligibility period.
     */
    static final class State {
        boolean eligible;
        boolean requested;
        boolean subscribed;
        boolean retryPending;
        boolean cancelPending;
        boolean cancelRetryPending;
        int attempts;
        int cancelAttempts;
        long version;
        long cancelVersion;

        private State() {}
    }

    private static final int MAX_PEERS = 16;
    /**
     * Strangers may fill at most 13 of the 16 observed slots, so the last 3 are kept for
     * authorized uids.
     */
    private static final int MAX_STRANGERS = 13;
    private static final int MAX_RETRIES = 2;
    private final Adapter adapter;
    /**
     * Receives deferred retry closures; each rechecks generation, version and flags when it runs,
     * so it may run at any later time.
     */
    private final Consumer<Runnable> retry;
    private final Map<String, Peer> observed = new LinkedHashMap<>();
    private final Map<String, String> authorized = new LinkedHashMap<>();
    private boolean active;
    private boolean joined;
    private boolean connected;
    private long generation;

    LiveRemoteSubscriptions(Adapter adapter, Consumer<Runnable> retry) {
        this.adapter = adapter;
        this.retry = retry;
    }

    /**
     * Starts from a cleared state. connected starts true, but joined stays false until joined() is
     * called, so no track is requested before then.
     */
    void begin(long generation) {
        stop();
        this.generation = generation;
        active = true;
        connected = true;
    }

    void joined(long generation) {
        if (!current(generation)) return;
        joined = true;
        sync(generation);
    }

    void connection(long generation, boolean online) {
        if (!current(generation)) return;
        connected = online;
        sync(generation);
    }

    /**
     * Keeps at most 8 entries, the first valid ones in the map's iteration order, each with a
     * valid uid and one of the five known modes.
     */
    void authorize(long generation, Map<String, String> publishers) {
        if (!current(generation)) return;
        authorized.clear();
        for (Map.Entry<String, String> publisher : publishers.entrySet()) {
            if (authorized.size() < 8 && publisher.getKey() != null
                    && publisher.getKey().matches("[A-Za-z0-9_-]{1,64}")
                    && !mode(publisher.getValue()).isEmpty()) {
                authorized.put(publisher.getKey(), mode(publisher.getValue()));
            }
        }
        // Peers no longer authorized get the empty mode. The sync below cancels their tracks and
        // prunes the offline idle ones, which frees slots before the second pass creates peers for
        // newly authorized uids.
        for (Map.Entry<String, Peer> peer : observed.entrySet()) peer.getValue().mode = mode(authorized.get(peer.getKey()));
        sync(generation);
        // The sync can end the session when a cancel fails closed.
        if (!current(generation)) return;
        for (Map.Entry<String, String> publisher : authorized.entrySet()) {
            Peer peer = peer(publisher.getKey());
            if (peer != null) peer.mode = publisher.getValue();
        }
        sync(generation);
    }

    void online(long generation, String uid, boolean online) {
        if (!current(generation)) return;
        Peer peer = peer(uid);
        if (peer == null) return;
        peer.online = online;
        // Going offline clears all availability, so every track becomes ineligible and any request
        // or subscription is cancelled.
        if (!online) peer.audio = peer.video = peer.screen = false;
        syncPeer(uid, peer);
        pruneDeparted();
    }

    void onlineSnapshot(long generation, String[] online) {
        if (!current(generation) || online == null) return;
        Set<String> active = new HashSet<>(Arrays.asList(online));
        // Works on a copy because online() may prune entries. Observed peers missing from the
        // snapshot go offline, then each listed uid is marked online and created if capacity
        // allows.
        for (String uid : new ArrayList<>(observed.keySet())) online(generation, uid, active.contains(uid));
        for (String uid : online) online(generation, uid, true);
    }

    void available(long generation, String uid, boolean audio, boolean video) {
        available(generation, uid, audio, video, false);
    }

    void available(long generation, String uid, boolean audio, boolean video, boolean screen) {
        if (!current(generation)) return;
        Peer peer = peer(uid);
        // peer() may still have added an entry for an unseen uid; it stays offline and can be
        // pruned.
        if (peer == null || !peer.online) return;
        peer.audio = audio;
        peer.video = video;
        peer.screen = screen;
        syncPeer(uid, peer);
    }

    /**
     * Handles the asynchronous result of a subscribe call.
     */
    void confirm(long generation, String uid, Track track, boolean subscribed, boolean retry) {
        if (!current(generation)) return;
        Peer peer = observed.get(uid);
        if (peer == null) return;
        State state = state(peer, track);
        // While a cancel is pending, only an unsubscribed report with retry set completes it;
        // every other report is dropped.
        if (state.cancelPending) { if (!subscribed && retry) cancelled(uid, track, state); return; }
        if (!state.eligible || !state.requested) return;
        // A retryable failure clears requested and goes through schedule. With MAX_RETRIES 2, a
        // track gets at most two request calls per eligibility period.
        if (subscribed) { state.subscribed = true; state.retryPending = false; }
        else if (retry) {
            state.subscribed = false;
            state.requested = false;
            schedule(uid, track, state);
        }
    }

    void sync(long generation) {
        if (!current(generation)) return;
        // Works on a copy of the entries and stops once active drops, which a cancel that fails
        // closed causes.
        for (Map.Entry<String, Peer> peer : new ArrayList<>(observed.entrySet())) {
            if (!active) break;
            syncPeer(peer.getKey(), peer.getValue());
        }
        pruneDeparted();
    }

    /**
     * Leaves generation and connected alone, since begin sets both.
     */
    void stop() {
        active = false;
        joined = false;
        observed.clear();
        authorized.clear();
    }

    /**
     * Both queries report false for an ineligible track whatever its other flags say.
     */
    boolean subscribed(String uid, Track track) {
        Peer peer = observed.get(uid);
        return active && peer != null && state(peer, track).eligible && state(peer, track).subscribed;
    }

    boolean requested(String uid, Track track) {
        Peer peer = observed.get(uid);
        return active && peer != null && state(peer, track).eligible && state(peer, track).requested;
    }

    private boolean current(long value) { return active && generation == value; }

    /**
     * Anything outside the five modes, null included, becomes the empty mode, which makes no track
     * eligible.
     */
    private static String mode(String value) {
        return "VIDEO".equals(value) || "AUDIO".equals(value) || "SCREEN".equals(value) || "SCREEN_AUDIO".equals(value) || "VIDEO_SCREEN".equals(value) ? value : "";
    }

    /**
     * Returns null for invalid uids or when full. Example: with 13 peers left after pruning, a new
     * stranger gets null, while an authorized uid is still added until there are 16.
     */
    private Peer peer(String uid) {
        if (uid == null || !uid.matches("[A-Za-z0-9_-]{1,64}")) return null;
        Peer peer = observed.get(uid);
        if (peer != null) return peer;
        pruneDeparted();
        if (observed.size() >= (authorized.containsKey(uid) ? MAX_PEERS : MAX_STRANGERS)) return null;
        peer = new Peer();
        peer.mode = mode(authorized.get(uid));
        observed.put(uid, peer);
        return peer;
    }

    /**
     * invalidate bumps both versions so any retry still queued for these State objects exits.
     */
    private void pruneDeparted() {
        observed.entrySet().removeIf(entry -> {
            Peer peer = entry.getValue();
            if (peer.online || !peer.mode.isEmpty() || busy(peer.audioState) || busy(peer.videoState) || busy(peer.screenState)) return false;
            invalidate(peer.audioState);
            invalidate(peer.videoState);
            invalidate(peer.screenState);
            return true;
        });
    }

    private static boolean busy(State state) { return state.requested || state.subscribed || state.cancelPending; }
    private static void invalidate(State state) { state.version += 1; state.cancelVersion += 1; state.retryPending = false; state.cancelRetryPending = false; }

    private static State state(Peer peer, Track track) {
        return track == Track.AUDIO ? peer.audioState : track == Track.SCREEN ? peer.screenState : peer.videoState;
    }

    /**
     * Eligibility needs joined, connected, online and the track's availability flag, plus a mode
     * that allows the track: audio for every mode except SCREEN, video for VIDEO and VIDEO_SCREEN,
     * and screen for any mode containing SCREEN. active is checked again because a failed cancel
     * ends the session.
     */
    private void syncPeer(String uid, Peer peer) {
        reconcile(uid, Track.AUDIO, peer.audioState, joined && connected && peer.online && !peer.mode.isEmpty() && !"SCREEN".equals(peer.mode) && peer.audio);
        if (!active) return;
        reconcile(uid, Track.VIDEO, peer.videoState, joined && connected && peer.online && ("VIDEO".equals(peer.mode) || "VIDEO_SCREEN".equals(peer.mode)) && peer.video);
        if (!active) return;
        reconcile(uid, Track.SCREEN, peer.screenState, joined && connected && peer.online && peer.mode.contains("SCREEN") && peer.screen);
    }

    private void reconcile(String uid, Track track, State state, boolean eligible) {
        // A change in eligibility resets the track and bumps version so queued request retries
        // drop out. Losing eligibility after a request or subscription starts a cancel, unless one
        // is already running.
        if (state.eligible != eligible) {
            boolean wasRequested = state.requested || state.subscribed;
            state.eligible = eligible;
            state.version += 1;
            state.attempts = 0;
            state.retryPending = false;
            state.requested = false;
            state.subscribed = false;
            if (!eligible && wasRequested && !state.cancelPending) {
                state.cancelPending = true;
                state.cancelRetryPending = false;
                state.cancelAttempts = 0;
                state.cancelVersion += 1;
            }
        }
        // A pending cancel blocks requests. Only the first cancel attempt is made here; later ones
        // come from cancelRetry, and cancelled() sends the request if the track is eligible again
        // by then.
        if (state.cancelPending) { if (state.cancelAttempts == 0) cancel(uid, track, state); return; }
        // attempts == 0 limits this to the first request of an eligibility period; retries go
        // through schedule.
        if (active && eligible && state.attempts == 0) request(uid, track, state);
    }

    private void cancelled(String uid, Track track, State state) {
        state.cancelPending = false;
        state.cancelRetryPending = false;
        // Bumping cancelVersion voids any queued cancel retry.
        state.cancelVersion += 1;
        if (active && state.eligible && state.attempts == 0) request(uid, track, state);
    }

    /**
     * Example: the first unsubscribe fails and silence returns 0, so a retry is queued. If that
     * one also fails, cancelAttempts reaches 2 and the session fails closed.
     */
    private void cancel(String uid, Track track, State state) {
        state.cancelAttempts += 1;
        if (adapter.subscribe(uid, track, false) == 0) { cancelled(uid, track, state); return; }
        if (state.cancelAttempts >= MAX_RETRIES || adapter.silence(uid, track) != 0) {
            active = false;
            joined = false;
            adapter.failedClosed();
            return;
        }
        state.cancelRetryPending = true;
        long value = generation;
        long version = state.cancelVersion;
        retry.accept(() -> cancelRetry(value, state, version, uid, track));
    }

    private void cancelRetry(long value, State state, long version, String uid, Track track) {
        if (!current(value) || !state.cancelPending || !state.cancelRetryPending || state.cancelVersion != version) return;
        state.cancelRetryPending = false;
        cancel(uid, track, state);
    }

    private void request(String uid, Track track, State state) {
        state.attempts += 1;
        int result = adapter.subscribe(uid, track, true);
        // requested is set only on 0; any other result queues a retry.
        state.requested = result == 0;
        state.subscribed = false;
        if (result != 0) schedule(uid, track, state);
    }

    private void schedule(String uid, Track track, State state) {
        // The closure captures generation and version so it can tell when it has gone stale.
        if (state.retryPending || state.attempts >= MAX_RETRIES) return;
        state.retryPending = true;
        long value = generation;
        long version = state.version;
        retry.accept(() -> scheduleRetry(value, state, version, uid, track));
    }

    private void scheduleRetry(long value, State state, long version, String uid, Track track) {
        // Skips when the session or eligibility period changed, the queued flag was cleared, or a
        // request already went through.
        if (!current(value) || state.version != version || !state.eligible || !state.retryPending
                || state.requested || state.subscribed) return;
        state.retryPending = false; request(uid, track, state);
    }

    /**
     * mode starts empty. The State objects are final, so closures holding them stay tied to this
     * peer even after it is pruned.
     */
    private static final class Peer {
        String mode = "";
        boolean online;
        boolean audio;
        boolean video;
        boolean screen;
        final State audioState = new State();
        final State videoState = new State();
        final State screenState = new State();
    }
}
