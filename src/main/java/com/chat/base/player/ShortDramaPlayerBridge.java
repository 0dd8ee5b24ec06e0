/*
 * Routes commands from an H5 page to a pool of native short-drama players and answers each one
 * with an Ack. request() first checks the two host flags and a non-blank request id. For media
 * commands it then requires, in order, a completed getCapabilities handshake, a ready runtime, a
 * valid token and payload, a page session id bound on first use, and a transition id that does not
 * go backwards. Surface gesture and layout commands follow a parallel path in surfaceGesture.
 * Audio is handed out per token and lease through the shared audioOwner. A host audio interruption
 * stops audio, pauses every player and blocks audible commands until that source ends. Most
 * results are cached by request id, resetPage clears all page-bound state, and the public stateful
 * methods synchronize on the bridge instance.
 */
package com.chat.base.player;

import java.net.URI;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ShortDramaPlayerBridge {
    /**
     * Commands whose protocolVersion differs from this are rejected as UNSUPPORTED_PROTOCOL after
     * the duplicate lookup, and that rejection is cached like any other.
     */
    private static final int PROTOCOL_VERSION = 1;
    /**
     * Upper bound on cached Acks. Storing a 129th id evicts the least recently accessed one, so a
     * very old request id is processed again instead of replaying its first Ack.
     */
    private static final int MAX_ACKS = 128;

    /**
     * Commands that take the full media path: handshake, runtime readiness, token, payload, page
     * session and transition checks, then the switch in request(). A name in neither this set nor
     * SURFACE_COMMANDS is rejected as UNSUPPORTED_COMMAND.
     */
    private static final Set<String> MEDIA_COMMANDS = new HashSet<>(Arrays.asList(
            "prepare",
            "activate",
            "setIntent",
            "preload",
            "cancelPreload",
            "stopAudio",
            "release",
            "prefetch"
    ));

    /**
     * Only reported in Capabilities; the gate for media and surface commands is
     * runtimeStatus.ready(), not this flag.
     */
    private final boolean supported;
    /**
     * Queried on every handshake, media command and surface command, so an implementation passed
     * to sdkBackend can change readiness without a new bridge. Its unavailableReason() becomes the
     * error code of the rejection.
     */
    private final RuntimeStatus runtimeStatus;
    /**
     * The constructor turns null into an empty string, so Capabilities never carries a null host
     * version.
     */
    private final String hostVersion;
    /**
     * When false, preload commands are rejected as PRELOAD_UNAVAILABLE and Capabilities reports
     * preload as false.
     */
    private final boolean preloadSupported;
    private final String sdkVersion;
    private final PlayerPool playerPool;
    /**
     * Decides which token and lease may play audio. The pool receives a callback that revokes a
     * token's media grant here.
     */
    private final PlayerAudioOwner audioOwner = new PlayerAudioOwner();
    /**
     * Active interruption sources. While the set is non-empty, activate, audible setIntent,
     * prefetch and grantAudioLease are refused. Each source is removed on its own, so a CALL that
     * starts during LIFECYCLE keeps audio blocked until both have ended.
     */
    private final Set<HostAudioInterruption> hostAudioInterruptions = EnumSet.noneOf(HostAudioInterruption.class);
    /**
     * The map is access-ordered because the third constructor argument is true. get() on a
     * duplicate moves that entry to the most recent end, and removeEldestEntry drops the least
     * recently used entry once size exceeds MAX_ACKS.
     */
    private final Map<String, Ack> recentAcks = new LinkedHashMap<String, Ack>(129, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Ack> eldest) {
            return size() > MAX_ACKS;
        }
    };

    /**
     * Both this flag and trustedPage must be true for request() to accept anything.
     * updateHostTrust resets the page when the pair stops being both true.
     */
    private boolean shortDramaContainer;
    private boolean trustedPage;
    /**
     * Taken from the first media or surface command that passes the token checks after a reset.
     * Commands carrying another session id are then STALE_COMMAND until resetPage clears this
     * field.
     */
    private String boundPageSessionId;
    /**
     * Set by a valid getCapabilities and cleared only by resetPage. Media commands, surface
     * commands and grantAudioLease all require it.
     */
    private boolean handshakeComplete;
    /**
     * Highest transition id among accepted media commands; the start value of -1 lets id 0 pass.
     * Lower ids are stale and equal ids pass. For example, after 5 is accepted, a command with 4
     * is STALE_COMMAND while 5 or 7 go on.
     */
    private long latestTransitionId = -1L;
    /**
     * Optional. When null, prefetch is rejected, and the prepare, interruption and reset paths
     * skip it.
     */
    private MediaPrefetcher mediaPrefetcher;

    /**
     * Loader used by prefetch commands. The result of load() becomes the Ack result; cancel() runs
     * on host interruption and page reset, and pause() runs before each prepare.
     */
    public interface MediaPrefetcher {
        boolean load(Media media, long maxDurationMs);

        void cancel();

        /**
         * Defaults to cancel(), so an implementation that does not override it loses its prefetch
         * work whenever prepare runs.
         */
        default void pause() {
            cancel();
        }
    }

    /**
     * Replaces any earlier prefetcher without cancelling it and returns this for chaining.
     */
    public synchronized ShortDramaPlayerBridge withMediaPrefetcher(MediaPrefetcher value) {
        mediaPrefetcher = value;
        return this;
    }

    /**
     * Only checks that a prefetcher is set; an active host interruption still makes prefetch fail.
     */
    public synchronized boolean mediaPrefetchSupported() {
        return mediaPrefetcher != null;
    }

    /**
     * The pool is built with the backend factory and a revoke callback that uses the audioOwner
     * field. That field is already set here, because field initializers run before the constructor
     * body.
     */
    private ShortDramaPlayerBridge(boolean supported,
                                   RuntimeStatus runtimeStatus,
                                   String hostVersion,
                                   String sdkVersion,
                                   boolean preloadSupported,
                                   AliyunPlayerAdapter.BackendFactory backendFactory) {
        this.supported = supported;
        this.runtimeStatus = runtimeStatus;
        this.preloadSupported = preloadSupported;
        this.sdkVersion = sdkVersion;
        this.hostVersion = hostVersion == null ? "" : hostVersion;
        playerPool = new PlayerPool(backendFactory, token -> audioOwner.revokeMedia(token));
    }

    /**
     * The single flag sets supported, readiness and preloadSupported together, with reason NONE or
     * DISABLED and no SDK version.
     */
    public ShortDramaPlayerBridge(boolean featureEnabled, String hostVersion, AliyunPlayerAdapter.BackendFactory backendFactory) {
        this(featureEnabled,
                immutableStatus(featureEnabled, featureEnabled ? "NONE" : "DISABLED"),
                hostVersion,
                null,
                featureEnabled,
                backendFactory);
    }

    /**
     * Same as the six-argument overload with preload turned off.
     */
    public static ShortDramaPlayerBridge sdkBackend(String hostVersion,
                                                    String sdkVersion,
                                                    boolean ready,
                                                    String unavailableReason,
                                                    AliyunPlayerAdapter.BackendFactory backendFactory) {
        return sdkBackend(hostVersion, sdkVersion, ready, unavailableReason, false, backendFactory);
    }

    /**
     * Wraps ready and the reason in a fixed status. When ready is true, the reason becomes NONE
     * and the passed reason is ignored.
     */
    public static ShortDramaPlayerBridge sdkBackend(String hostVersion,
                                                    String sdkVersion,
                                                    boolean ready,
                                                    String unavailableReason,
                                                    boolean preloadSupported,
                                                    AliyunPlayerAdapter.BackendFactory backendFactory) {
        return sdkBackend(
                hostVersion,
                sdkVersion,
                immutableStatus(ready, ready ? "NONE" : unavailableReason),
                preloadSupported,
                backendFactory
        );
    }

    /**
     * Always marks the bridge supported. Readiness comes only from runtimeStatus, which may change
     * between calls.
     */
    public static ShortDramaPlayerBridge sdkBackend(String hostVersion,
                                                    String sdkVersion,
                                                    RuntimeStatus runtimeStatus,
                                                    boolean preloadSupported,
                                                    AliyunPlayerAdapter.BackendFactory backendFactory) {
        return new ShortDramaPlayerBridge(
                true,
                runtimeStatus,
                hostVersion,
                sdkVersion,
                preloadSupported,
                backendFactory
        );
    }

    /**
     * Unsupported and never ready, paired with the adapter's unavailableBackendFactory(). A
     * handshake still succeeds and reports supported false; after it, media and surface commands
     * are rejected with DISABLED.
     */
    public static ShortDramaPlayerBridge disabled(String hostVersion) {
        return new ShortDramaPlayerBridge(false,
                immutableStatus(false, "DISABLED"),
                hostVersion,
                null,
                false,
                AliyunPlayerAdapter.unavailableBackendFactory());
    }

    /**
     * Page state is reset only when the flags go from both true to not both true. Setting them
     * back later therefore needs a fresh handshake. An update while already untrusted only stores
     * the new values.
     */
    public synchronized void updateHostTrust(boolean shortDramaContainer, boolean trustedPage) {
        boolean wasTrusted = this.shortDramaContainer && this.trustedPage;
        boolean isTrusted = shortDramaContainer && trustedPage;
        this.shortDramaContainer = shortDramaContainer;
        this.trustedPage = trustedPage;
        if (wasTrusted && !isTrusted) {
            resetPage();
        }
    }

    /**
     * The trust check comes before the duplicate lookup, so an untrusted page never receives
     * cached Acks. The duplicate lookup comes before every other check, so a retried id replays
     * its first answer even if state has changed since. Rejections for untrusted origin or a
     * missing request id are not cached.
     */
    public synchronized Ack request(Command command) {
        // Read before validation, so even a null command gets an Ack; Ack turns a null id into an
        // empty one.
        String requestId = command == null ? "" : command.requestId;
        if (!shortDramaContainer || !trustedPage) return Ack.rejected(requestId, "UNTRUSTED_ORIGIN");
        if (command == null || isBlank(command.requestId)) {
            return Ack.rejected(requestId, "INVALID_COMMAND");
        }
        // A repeated id returns the stored Ack without running the command again, so a retry
        // cannot act twice.
        Ack duplicate = recentAcks.get(command.requestId);
        if (duplicate != null) return duplicate;
        if (isBlank(command.command)) return remember(command.requestId, Ack.rejected(command.requestId, "INVALID_COMMAND"));
        // envelopeValid comes from whoever builds the Command; the six-argument constructor sets
        // it to true.
        if (!command.envelopeValid) return remember(command.requestId, Ack.rejected(command.requestId, "INVALID_COMMAND"));
        if (command.protocolVersion != PROTOCOL_VERSION) {
            return remember(command.requestId, Ack.rejected(command.requestId, "UNSUPPORTED_PROTOCOL"));
        }
        // getCapabilities needs no token or transition id. Its payload must have exactly one
        // field, a non-blank h5Version. Success completes the handshake even when the runtime is
        // not ready; readiness is reported inside Capabilities instead.
        if ("getCapabilities".equals(command.command)) {
            if (!isCapabilitiesPayloadValid(command.payload)) {
                return remember(command.requestId, Ack.rejected(command.requestId, "INVALID_COMMAND"));
            }
            handshakeComplete = true;
            return remember(command.requestId, new Ack(
                    command.requestId,
                    true,
                    null,
                    new Capabilities(
                            supported,
                            runtimeStatus.ready(),
                            runtimeStatus.unavailableReason(),
                            hostVersion,
                            sdkVersion,
                            preloadSupported)
            ));
        }
        if (!MEDIA_COMMANDS.contains(command.command)) {
            // Surface commands skip the Ack cache and the media checks here; surfaceGesture runs
            // its own version of those checks.
            if (SURFACE_COMMANDS.contains(command.command)) return surfaceGesture(command);
            return remember(command.requestId, Ack.rejected(command.requestId, "UNSUPPORTED_COMMAND"));
        }
        // Rejections come in this order: HANDSHAKE_REQUIRED, then the runtime's reason, then
        // INVALID_COMMAND for token, transition or payload problems.
        if (!handshakeComplete) {
            return remember(command.requestId, Ack.rejected(command.requestId, "HANDSHAKE_REQUIRED"));
        }
        if (!runtimeStatus.ready()) {
            return remember(command.requestId,
                    Ack.rejected(command.requestId, runtimeStatus.unavailableReason()));
        }
        if (command.transitionId == null || command.transitionId < 0
                || command.token == null || !command.token.isValid()
                || !isMediaPayloadValid(command)) {
            return remember(command.requestId, Ack.rejected(command.requestId, "INVALID_COMMAND"));
        }
        // The first media command after a reset binds the page session, even if the switch below
        // rejects it later. From then on only tokens of that session pass.
        if (boundPageSessionId == null) boundPageSessionId = command.token.pageSessionId;
        if (!boundPageSessionId.equals(command.token.pageSessionId)) {
            return remember(command.requestId, Ack.rejected(command.requestId, "STALE_COMMAND"));
        }
        // Equal ids are allowed, so several commands in one transition can run; only older ids are
        // stale.
        if (command.transitionId < latestTransitionId) {
            return remember(command.requestId, Ack.rejected(command.requestId, "STALE_COMMAND"));
        }

        boolean accepted;
        switch (command.command) {
            case "prepare":
                // The prefetcher is paused, or cancelled by the default, before the pool prepares
                // the token. prepare is the only command that pauses it.
                if (mediaPrefetcher != null) mediaPrefetcher.pause();
                accepted = playerPool.prepare(
                        command.token, command.payload.media, command.payload.intent, command.transitionId);
                break;
            // Activation sequence: refuse during interruptions, require a pooled token with an
            // unexpired source, note which current token will be replaced, secure the lease,
            // advance the pool's transition id, stop the replaced token's audio, activate, and
            // only then revoke the replaced token's media grant.
            case "activate": {
                if (!hostAudioInterruptions.isEmpty()) {
                    return remember(command.requestId,
                            Ack.rejected(command.requestId, "HOST_AUDIO_INTERRUPTED"));
                }
                if (!playerPool.contains(command.token)) {
                    return remember(command.requestId, Ack.rejected(command.requestId, "STALE_COMMAND"));
                }
                if (playerPool.sourceExpired(command.token, System.currentTimeMillis())) {
                    return remember(command.requestId, Ack.rejected(command.requestId, "SOURCE_EXPIRED"));
                }
                // Captured before any pool change, so the token being replaced is still known
                // after activation.
                PlayerSession.Token supersededBeforeActivate = playerPool.replacesCurrent(command.token)
                        ? playerPool.currentToken()
                        : null;
                // If the token already holds this lease, canPlay is true and nothing new is
                // granted; otherwise grant is tried with the transition id. So newLease means the
                // lease is usable, not that it was just granted.
                boolean newLease = audioOwner.canPlay(command.token, command.payload.audioLeaseId);
                if (!newLease) {
                    newLease = audioOwner.grant(command.token, command.payload.audioLeaseId,
                            command.transitionId);
                }
                // When the pool refuses the transition id for this token, the lease is revoked and
                // the command is reported as stale.
                if (newLease
                        && !playerPool.setTransitionId(command.token, command.transitionId)) {
                    audioOwner.revoke(command.token, command.payload.audioLeaseId);
                    return remember(command.requestId,
                            Ack.rejected(command.requestId, "STALE_COMMAND"));
                }
                // The replaced token's audio is stopped with the current owner's lease id, and
                // only when a lease is held, before the new token is activated.
                if (newLease && supersededBeforeActivate != null
                        && !isBlank(audioOwner.ownerLeaseId())) {
                    playerPool.stopAudio(supersededBeforeActivate, audioOwner.ownerLeaseId());
                }
                // Without a usable lease, activate is never called and the command ends as
                // AUDIO_LEASE_INVALID.
                accepted = newLease && playerPool.activate(
                        command.token,
                        command.payload.intent,
                        command.payload.audioLeaseId);
                // The replaced token's media grant is revoked only after a successful activation,
                // so a failed activate leaves it in place.
                if (accepted && supersededBeforeActivate != null) {
                    audioOwner.revokeMedia(supersededBeforeActivate);
                }
                if (!accepted) {
                    return remember(command.requestId,
                            Ack.rejected(command.requestId, "AUDIO_LEASE_INVALID"));
                }
                break;
            }
            // setIntent also serves as first activation. When play is requested for a token the
            // pool has not activated, it takes the activation path (expiry check, replaced token,
            // activate); otherwise it only updates the intent. A lease granted by this command is
            // revoked on every failure path after the grant.
            case "setIntent": {
                // Only an audible intent (play and not muted) is blocked by interruptions; muted
                // or paused intents still go through.
                if (command.payload.intent.requestsAudio()
                        && !hostAudioInterruptions.isEmpty()) {
                    return remember(command.requestId,
                            Ack.rejected(command.requestId, "HOST_AUDIO_INTERRUPTED"));
                }
                if (!playerPool.contains(command.token)) {
                    return remember(command.requestId, Ack.rejected(command.requestId, "STALE_COMMAND"));
                }
                boolean newLeaseGranted = false;
                // Muted or paused intents skip lease handling, so for them the lease field only
                // has to be present.
                if (command.payload.intent.requestsAudio()
                        && !audioOwner.canPlay(command.token, command.payload.audioLeaseId)) {
                    newLeaseGranted = audioOwner.grant(command.token,
                            command.payload.audioLeaseId,
                            command.transitionId);
                }
                // Checked again after the grant attempt, so a failed grant and a token holding a
                // different lease both end here.
                if (command.payload.intent.requestsAudio()
                        && !audioOwner.canPlay(command.token, command.payload.audioLeaseId)) {
                    return remember(command.requestId,
                            Ack.rejected(command.requestId, "AUDIO_LEASE_INVALID"));
                }
                // play is unboxed here; isMediaPayloadValid has already required it to be
                // non-null.
                boolean firstActivation = command.payload.intent.play
                        && !playerPool.isActivated(command.token);
                PlayerSession.Token supersededBeforeActivate = firstActivation
                        && playerPool.replacesCurrent(command.token)
                        ? playerPool.currentToken()
                        : null;
                // Source expiry is checked only on first activation; later intents for an active
                // token do not check it again.
                if (firstActivation
                        && playerPool.sourceExpired(command.token, System.currentTimeMillis())) {
                    if (newLeaseGranted) {
                        audioOwner.revoke(command.token, command.payload.audioLeaseId);
                    }
                    return remember(command.requestId,
                            Ack.rejected(command.requestId, "SOURCE_EXPIRED"));
                }
                // Every setIntent advances the pool's transition id before the intent is applied.
                if (!playerPool.setTransitionId(command.token, command.transitionId)) {
                    if (newLeaseGranted) {
                        audioOwner.revoke(command.token, command.payload.audioLeaseId);
                    }
                    return remember(command.requestId,
                            Ack.rejected(command.requestId, "STALE_COMMAND"));
                }
                if (supersededBeforeActivate != null && !isBlank(audioOwner.ownerLeaseId())) {
                    playerPool.stopAudio(supersededBeforeActivate,
                            audioOwner.ownerLeaseId());
                }
                accepted = firstActivation
                        ? playerPool.activate(
                        command.token,
                        command.payload.intent,
                        command.payload.audioLeaseId)
                        : playerPool.setIntent(
                        command.token,
                        command.payload.intent,
                        command.payload.audioLeaseId);
                // As in activate, the replaced token loses its media grant only once the new token
                // is accepted.
                if (accepted && supersededBeforeActivate != null) {
                    audioOwner.revokeMedia(supersededBeforeActivate);
                }
                // The rollback covers only a lease granted by this command, so a lease the token
                // already held survives a rejected intent.
                if (!accepted && newLeaseGranted) {
                    audioOwner.revoke(command.token, command.payload.audioLeaseId);
                }
                break;
            }
            // Refused before the pool is touched when preload is unsupported. Budget and duration
            // were already checked to be positive.
            case "preload":
                if (!preloadSupported) {
                    return remember(command.requestId,
                            Ack.rejected(command.requestId, "PRELOAD_UNAVAILABLE"));
                }
                if (!playerPool.setTransitionId(command.token, command.transitionId)) {
                    return remember(command.requestId,
                            Ack.rejected(command.requestId, "STALE_COMMAND"));
                }
                accepted = playerPool.preload(command.token, command.payload.media,
                        command.payload.budgetBytes, command.payload.maxDurationMs);
                break;
            // Goes to the prefetcher rather than the pool and does not advance the pool's
            // transition id, though acceptance still raises latestTransitionId. Payload checks
            // have already capped maxDurationMs at 1500.
            case "prefetch":
                if (mediaPrefetcher == null || !hostAudioInterruptions.isEmpty()) {
                    return remember(command.requestId,
                            Ack.rejected(command.requestId, "PREFETCH_UNAVAILABLE"));
                }
                accepted = mediaPrefetcher.load(
                        command.payload.media, command.payload.maxDurationMs);
                break;
            case "cancelPreload":
                if (!playerPool.setTransitionId(command.token, command.transitionId)) {
                    return remember(command.requestId,
                            Ack.rejected(command.requestId, "STALE_COMMAND"));
                }
                accepted = playerPool.cancelPreload(command.token);
                break;
            // Only the token holding the given lease can stop audio. The lease is revoked only if
            // the pool reports that the stop succeeded.
            case "stopAudio":
                if (!audioOwner.canPlay(command.token, command.payload.audioLeaseId)) {
                    return remember(command.requestId,
                            Ack.rejected(command.requestId, "AUDIO_LEASE_INVALID"));
                }
                if (!playerPool.setTransitionId(command.token, command.transitionId)) {
                    return remember(command.requestId,
                            Ack.rejected(command.requestId, "STALE_COMMAND"));
                }
                accepted = playerPool.stopAudio(command.token, command.payload.audioLeaseId);
                if (accepted) audioOwner.revoke(command.token, command.payload.audioLeaseId);
                break;
            // After a successful release, the token's media grant is revoked here as well.
            case "release":
                if (!playerPool.setTransitionId(command.token, command.transitionId)) {
                    return remember(command.requestId,
                            Ack.rejected(command.requestId, "STALE_COMMAND"));
                }
                accepted = playerPool.release(command.token);
                if (accepted) audioOwner.revokeMedia(command.token);
                break;
            // Every name in MEDIA_COMMANDS has a case, so this branch is not reached from the
            // checks above; it would end as STALE_COMMAND.
            default:
                accepted = false;
        }
        // Only accepted commands raise the watermark, and max keeps it from going back. A refusal
        // from the pool or prefetcher falls through to STALE_COMMAND.
        if (accepted) latestTransitionId = Math.max(latestTransitionId, command.transitionId);
        return remember(command.requestId,
                accepted ? Ack.accepted(command.requestId)
                        : Ack.rejected(command.requestId, "STALE_COMMAND"));
    }

    /**
     * Package-private, unsynchronized accessor that returns the live owner instance held in the
     * field.
     */
    PlayerAudioOwner audioOwner() {
        return audioOwner;
    }

    /**
     * True only when some lease is held and canPlay says this token may play with that lease.
     */
    public synchronized boolean ownsAudio(PlayerSession.Token token) {
        String leaseId = audioOwner.ownerLeaseId();
        return !isBlank(leaseId) && token != null && audioOwner.canPlay(token, leaseId);
    }

    /**
     * Host-side grant. Each condition short-circuits, so audioOwner.grant runs only when the
     * runtime is ready, both host flags are set, the handshake is done, no interruption is active,
     * and the token belongs to the bound page session and is in the pool. It uses the two-argument
     * grant, with no transition id.
     */
    public synchronized boolean grantAudioLease(PlayerSession.Token token, String audioLeaseId) {
        return runtimeStatus.ready() && shortDramaContainer && trustedPage
                && handshakeComplete
                && hostAudioInterruptions.isEmpty()
                && boundPageSessionId != null && token != null
                && boundPageSessionId.equals(token.pageSessionId)
                && playerPool.contains(token)
                && audioOwner.grant(token, audioLeaseId);
    }

    /**
     * A plain interruption is recorded as the LIFECYCLE source.
     */
    public synchronized void onHostAudioInterrupted() {
        onHostAudioInterruptionStarted(HostAudioInterruption.LIFECYCLE);
    }

    /**
     * Steps in order: record the source, cancel the prefetcher, stop the current lease's audio
     * across the pool, pause every player, then drop every audio grant. A null source is ignored.
     * Repeating a source leaves the set unchanged but runs the stops again.
     */
    public synchronized void onHostAudioInterruptionStarted(
            HostAudioInterruption source) {
        if (source == null) return;
        hostAudioInterruptions.add(source);
        if (mediaPrefetcher != null) mediaPrefetcher.cancel();
        String leaseId = audioOwner.ownerLeaseId();
        if (!isBlank(leaseId)) playerPool.stopAllAudio(leaseId);
        playerPool.pauseAllForHostInterruption();
        audioOwner.revokeAll();
    }

    /**
     * Only removes the source; nothing is resumed or granted again, so playback needs new
     * commands. Ending a source that never started has no effect.
     */
    public synchronized void onHostAudioInterruptionEnded(
            HostAudioInterruption source) {
        if (source != null) hostAudioInterruptions.remove(source);
    }

    /**
     * Resets the page and clears both host flags, so each later request is UNTRUSTED_ORIGIN until
     * updateHostTrust sets them again.
     */
    public synchronized void releaseAll() {
        resetPage();
        shortDramaContainer = false;
        trustedPage = false;
    }

    /**
     * Host-side stop and release that needs no handshake. Returns false when a host flag is off,
     * the token is not in the pool, or another token holds the current lease. Otherwise it stops
     * and revokes audio if this token holds the lease, then returns the pool's release result.
     */
    public synchronized boolean emergencyStopAudio(PlayerSession.Token token) {
        if (!shortDramaContainer || !trustedPage
                || token == null || !playerPool.contains(token)) return false;
        String leaseId = audioOwner.ownerLeaseId();
        if (!isBlank(leaseId) && !audioOwner.canPlay(token, leaseId)) return false;
        if (!isBlank(leaseId) && audioOwner.canPlay(token, leaseId)) {
            playerPool.stopAudio(token, leaseId);
            audioOwner.revoke(token, leaseId);
        }
        return playerPool.release(token);
    }

    /**
     * Clears everything tied to one page: prefetch, all players, audio grants, the handshake, the
     * session binding, the transition watermark and the Ack cache. Host flags and interruption
     * sources are kept.
     */
    private void resetPage() {
        if (mediaPrefetcher != null) mediaPrefetcher.cancel();
        playerPool.releaseAll();
        audioOwner.reset();
        handshakeComplete = false;
        boundPageSessionId = null;
        latestTransitionId = -1L;
        recentAcks.clear();
    }

    /**
     * Reported in Capabilities whether or not the bridge is supported.
     */
    private static final int GESTURE_API_VERSION = 1;
    private static final Set<String> SURFACE_COMMANDS = new HashSet<>(Arrays.asList(
            "surfaceGesture",
            "surfaceLayout"));
    /**
     * Only the size is used: a gesture payload may have from 3 up to this many fields.
     */
    private static final Set<String> GESTURE_PAYLOAD_FIELDS = new HashSet<>(Arrays.asList(
            "phase",
            "axis",
            "primaryDy",
            "incomingDy",
            "incomingEpisodeId",
            "settleMs",
            "cancelled"));
    /**
     * Reported as layoutProtocolVersion when supported, otherwise 0.
     */
    private static final int LAYOUT_PROTOCOL_VERSION = 1;

    /**
     * Mirrors the media checks but never stores its Ack, so a repeated request id is processed
     * again. The payload check runs before the handshake check, so a malformed surface command is
     * INVALID_COMMAND even before the handshake. It can bind the page session and is rejected
     * below the watermark, but it never raises latestTransitionId.
     */
    private Ack surfaceGesture(Command command) {
        boolean layoutCommand = "surfaceLayout".equals(command.command);
        // A layout payload needs exactly 7 fields and a layout that passes its own isValid;
        // gestures use isSurfaceGesturePayloadValid.
        boolean payloadValid = layoutCommand
                ? command.payload != null && command.payload.fieldCount == 7
                && command.payload.layout != null
                && command.payload.layout.isValid()
                : isSurfaceGesturePayloadValid(command);
        if (!payloadValid) {
            return Ack.rejected(command.requestId, "INVALID_COMMAND");
        }
        if (!handshakeComplete) {
            return Ack.rejected(command.requestId, "HANDSHAKE_REQUIRED");
        }
        if (!runtimeStatus.ready()) {
            return Ack.rejected(command.requestId,
                    runtimeStatus.unavailableReason());
        }
        if (command.transitionId == null || command.transitionId < 0
                || command.token == null || !command.token.isValid()) {
            return Ack.rejected(command.requestId, "INVALID_COMMAND");
        }
        if (boundPageSessionId == null) boundPageSessionId = command.token.pageSessionId;
        if (!boundPageSessionId.equals(command.token.pageSessionId)) {
            return Ack.rejected(command.requestId, "STALE_COMMAND");
        }
        if (command.transitionId < latestTransitionId) {
            return Ack.rejected(command.requestId, "STALE_COMMAND");
        }
        // A refusal from the pool is reported as GESTURE_TARGET_UNAVAILABLE for both gestures and
        // layouts.
        boolean accepted = layoutCommand
                ? playerPool.applySurfaceLayout(
                command.token, command.payload.layout)
                : playerPool.applySurfaceGesture(
                command.token, command.payload.gesture);
        return accepted ? Ack.accepted(command.requestId)
                : Ack.rejected(command.requestId, "GESTURE_TARGET_UNAVAILABLE");
    }

    /**
     * Stores the Ack under its request id, replacing any earlier entry, and returns it so each
     * call site can return in one step.
     */
    private Ack remember(String requestId, Ack ack) {
        recentAcks.put(requestId, ack);
        return ack;
    }

    /**
     * The handshake payload must hold exactly one field, and that field must be a non-blank
     * h5Version.
     */
    private static boolean isCapabilitiesPayloadValid(Payload payload) {
        return payload != null && payload.present
                && payload.fieldCount == 1
                && !isBlank(payload.h5Version);
    }

    /**
     * Accepts between 3 and 7 fields, then defers to Gesture.isValid for phase, axis and ranges.
     */
    private static boolean isSurfaceGesturePayloadValid(Command command) {
        Payload payload = command.payload;
        if (payload == null || !payload.present || payload.gesture == null) {
            return false;
        }
        if (payload.fieldCount < 3
                || payload.fieldCount > GESTURE_PAYLOAD_FIELDS.size()) {
            return false;
        }
        return payload.gesture.isValid();
    }

    /**
     * Shape rules per command: exact field counts plus required members. prepare needs 2 fields
     * with media matching the token's episode and a valid intent. cancelPreload and release need
     * an empty but present payload. prefetch caps maxDurationMs at 1500.
     */
    private static boolean isMediaPayloadValid(Command command) {
        Payload payload = command.payload;
        if (payload == null || !payload.present) return false;
        switch (command.command) {
            case "prepare":
                return payload.fieldCount == 2
                        && payload.media != null
                        && payload.media.isValidFor(command.token)
                        && payload.intent != null
                        && payload.intent.isValid();
            case "activate":
                return payload.fieldCount == 2
                        && payload.intent != null
                        && payload.intent.isValid()
                        && payload.audioLeaseProvided
                        && !isBlank(payload.audioLeaseId);
            // Unlike activate, a blank lease id is allowed; an audible intent then depends on
            // canPlay or grant succeeding with that id.
            case "setIntent":
                return payload.fieldCount == 2
                        && payload.intent != null
                        && payload.intent.isValid()
                        && payload.audioLeaseProvided;
            case "preload":
                return payload.fieldCount == 3
                        && payload.media != null
                        && payload.media.isValidFor(command.token)
                        && payload.budgetBytes != null
                        && payload.budgetBytes > 0
                        && payload.maxDurationMs != null
                        && payload.maxDurationMs > 0;
            case "prefetch":
                return payload.fieldCount == 2
                        && payload.media != null
                        && payload.media.isValidFor(command.token)
                        && payload.maxDurationMs != null
                        && payload.maxDurationMs > 0
                        && payload.maxDurationMs <= 1500L;
            case "stopAudio":
                return payload.fieldCount == 1
                        && payload.audioLeaseProvided
                        && !isBlank(payload.audioLeaseId);
            case "cancelPreload":
            case "release":
                return payload.fieldCount == 0;
            default:
                return false;
        }
    }

    /**
     * A whitespace-only string counts as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Captures both values in an anonymous RuntimeStatus whose answers never change.
     */
    private static RuntimeStatus immutableStatus(final boolean ready,
                                                 final String reason) {
        return new RuntimeStatus() {
            @Override
            public boolean ready() {
                return ready;
            }

            @Override
            public String unavailableReason() {
                return reason;
            }
        };
    }

    /**
     * Implementations may change their answers between calls; the bridge asks again on each
     * relevant command.
     */
    public interface RuntimeStatus {
        boolean ready();

        String unavailableReason();
    }

    /**
     * Sources of host audio interruption, each tracked independently in hostAudioInterruptions.
     */
    public enum HostAudioInterruption {
        LIFECYCLE,
        CALL,
        LIVE
    }

    /**
     * Handshake reply. When supported is false, layout version and decoders drop to 0, preload and
     * gestureFollow are false and gestureOwner is h5, while gestureApiVersion stays at its
     * constant.
     */
    public static final class Capabilities {
        public final boolean supported;
        public final boolean ready;
        public final String unavailableReason;
        public final int layoutProtocolVersion;
        public final boolean preload;
        public final int maxDecoders;
        public final String hostVersion;
        public final String sdkVersion;
        public final boolean gestureFollow;
        public final int gestureApiVersion;
        public final String gestureOwner;

        /**
         * Treats supported as ready with reason NONE or DISABLED, no SDK version, and preload
         * equal to supported.
         */
        Capabilities(boolean supported, String hostVersion) {
            this(supported, supported,
                    supported ? "NONE" : "DISABLED",
                    hostVersion, null, supported);
        }

        Capabilities(boolean supported,
                     boolean ready,
                     String unavailableReason,
                     String hostVersion,
                     String sdkVersion,
                     boolean preloadSupported) {
            this.hostVersion = hostVersion;
            this.supported = supported;
            this.ready = ready;
            this.unavailableReason = unavailableReason;
            layoutProtocolVersion = supported ? LAYOUT_PROTOCOL_VERSION : 0;
            preload = supported && preloadSupported;
            // Fixed at 2 whenever supported, independent of the backend.
            maxDecoders = supported ? 2 : 0;
            this.sdkVersion = sdkVersion;
            gestureFollow = supported;
            gestureApiVersion = GESTURE_API_VERSION;
            gestureOwner = supported ? "host" : "h5";
        }
    }

    /**
     * Immutable reply. errorCode is null when accepted, and capabilities is set only by the
     * getCapabilities path.
     */
    public static final class Ack {
        public final String requestId;
        public final boolean accepted;
        public final String errorCode;
        public final Capabilities capabilities;

        private Ack(String requestId,
                    boolean accepted,
                    String errorCode,
                    Capabilities capabilities) {
            this.requestId = requestId == null ? "" : requestId;
            this.accepted = accepted;
            this.errorCode = errorCode;
            this.capabilities = capabilities;
        }

        static Ack accepted(String requestId) {
            return new Ack(requestId, true, null, null);
        }

        static Ack rejected(String requestId, String errorCode) {
            return new Ack(requestId, false, errorCode, null);
        }
    }

    /**
     * Raw command as handed to request(); nothing is validated on construction.
     */
    public static final class Command {
        public final int protocolVersion;
        public final String requestId;
        public final Long transitionId;
        public final String command;
        public final PlayerSession.Token token;
        public final Payload payload;
        public final boolean envelopeValid;

        public Command(int protocolVersion,
                       String requestId,
                       Long transitionId,
                       String command,
                       PlayerSession.Token token,
                       Payload payload) {
            this(protocolVersion, requestId, transitionId, command, token, payload, true);
        }

        public Command(int protocolVersion,
                       String requestId,
                       Long transitionId,
                       String command,
                       PlayerSession.Token token,
                       Payload payload,
                       boolean envelopeValid) {
            this.protocolVersion = protocolVersion;
            this.requestId = requestId;
            this.transitionId = transitionId;
            this.command = command;
            this.token = token;
            this.payload = payload;
            this.envelopeValid = envelopeValid;
        }
    }

    /**
     * fieldCount is compared against fixed counts for each command, so extra or missing fields
     * cause INVALID_COMMAND. The media, capabilities and gesture checks also require present.
     */
    public static final class Payload {
        public final boolean present;
        public final int fieldCount;
        public final String h5Version;
        public final Media media;
        public final PlaybackIntent intent;
        /**
         * Whether the lease field was supplied, tracked apart from audioLeaseId, which may still
         * be blank.
         */
        public final boolean audioLeaseProvided;
        public final String audioLeaseId;
        public final Long budgetBytes;
        public final Long maxDurationMs;
        public final Gesture gesture;

        public Payload(boolean present,
                       int fieldCount,
                       String h5Version,
                       Media media,
                       PlaybackIntent intent,
                       boolean audioLeaseProvided,
                       String audioLeaseId,
                       Long budgetBytes,
                       Long maxDurationMs) {
            // Forwards with no gesture and no layout.
            this(present, fieldCount, h5Version, media, intent,
                    audioLeaseProvided, audioLeaseId, budgetBytes,
                    maxDurationMs, null);
        }

        public Payload(boolean present,
                       int fieldCount,
                       String h5Version,
                       Media media,
                       PlaybackIntent intent,
                       boolean audioLeaseProvided,
                       String audioLeaseId,
                       Long budgetBytes,
                       Long maxDurationMs,
                       Gesture gesture) {
            // Forwards with no layout.
            this(present, fieldCount, h5Version, media, intent,
                    audioLeaseProvided, audioLeaseId, budgetBytes,
                    maxDurationMs, gesture, null);
        }

        public Payload(boolean present,
                       int fieldCount,
                       String h5Version,
                       Media media,
                       PlaybackIntent intent,
                       boolean audioLeaseProvided,
                       String audioLeaseId,
                       Long budgetBytes,
                       Long maxDurationMs,
                       Gesture gesture,
                       SurfaceLayout layout) {
            this.present = present;
            this.fieldCount = fieldCount;
            this.h5Version = h5Version;
            this.media = media;
            this.intent = intent;
            this.audioLeaseProvided = audioLeaseProvided;
            this.audioLeaseId = audioLeaseId;
            this.budgetBytes = budgetBytes;
            this.maxDurationMs = maxDurationMs;
            this.gesture = gesture;
            this.layout = layout;
        }

        /**
         * Declared after the constructors but assigned in the full constructor like the other
         * fields.
         */
        public final SurfaceLayout layout;
    }

    /**
     * Vertical drag update. Only the y axis and the phases begin, move and end are valid.
     */
    public static final class Gesture {
        public final String phase;
        public final String axis;
        public final double primaryDy;
        public final Double incomingDy;
        public final String incomingEpisodeId;
        public final Long settleMs;
        public final boolean cancelled;

        public Gesture(String phase,
                       String axis,
                       double primaryDy,
                       Double incomingDy,
                       String incomingEpisodeId,
                       Long settleMs,
                       Boolean cancelled) {
            this.phase = phase;
            this.axis = axis;
            this.primaryDy = primaryDy;
            this.incomingDy = incomingDy;
            this.incomingEpisodeId = incomingEpisodeId;
            this.settleMs = settleMs;
            // A null cancelled becomes false.
            this.cancelled = Boolean.TRUE.equals(cancelled);
        }

        /**
         * True only when both an incoming offset and a non-blank incoming episode id are given.
         */
        public boolean hasIncoming() {
            return incomingDy != null
                    && incomingEpisodeId != null
                    && !incomingEpisodeId.trim().isEmpty();
        }

        /**
         * Offsets must be finite and within plus or minus 20000, and settleMs, when given, must be
         * 0 to 2000 inclusive. For example, primaryDy of NaN or 25000 fails, and settleMs of 2000
         * passes while 2001 fails.
         */
        boolean isValid() {
            if (!"begin".equals(phase)
                    && !"move".equals(phase)
                    && !"end".equals(phase)) {
                return false;
            }
            if (!"y".equals(axis)) return false;
            if (!finiteOffset(primaryDy)) return false;
            if (incomingDy != null && !finiteOffset(incomingDy)) return false;
            return settleMs == null
                    || settleMs >= 0L && settleMs <= MAX_SETTLE_MS;
        }

        private static boolean finiteOffset(double value) {
            return Double.isFinite(value) && Math.abs(value) <= MAX_OFFSET_PX;
        }

        private static final double MAX_OFFSET_PX = 20000d;
        private static final long MAX_SETTLE_MS = 2000L;
    }

    public static final class Media {
        public final String episodeId;
        public final String dramaId;
        public final String vodVideoId;
        public final String mediaRevision;
        public final String rendition;
        public final String sourcePolicy;
        public final Source source;
        public final boolean contentRectValid;

        public Media(String episodeId,
                     String dramaId,
                     String vodVideoId,
                     String mediaRevision,
                     String rendition,
                     String sourcePolicy,
                     Source source,
                     boolean contentRectValid) {
            this.episodeId = episodeId;
            this.dramaId = dramaId;
            this.vodVideoId = vodVideoId;
            this.mediaRevision = mediaRevision;
            this.rendition = rendition;
            this.sourcePolicy = sourcePolicy;
            this.source = source;
            this.contentRectValid = contentRectValid;
        }

        /**
         * The media's episode must equal the token's episode, and every descriptive string must be
         * non-blank. Only url sources pass here, although Source.isValid also accepts vidAuth.
         */
        boolean isValidFor(PlayerSession.Token token) {
            return token != null
                    && !isBlank(episodeId)
                    && episodeId.equals(token.episodeId)
                    && !isBlank(dramaId)
                    && !isBlank(vodVideoId)
                    && !isBlank(mediaRevision)
                    && !isBlank(rendition)
                    && !isBlank(sourcePolicy)
                    && source != null
                    && "url".equals(source.kind)
                    && source.isValid()
                    && contentRectValid;
        }
    }

    public static final class Source {
        public final String kind;
        public final String url;
        public final String format;
        public final String videoId;
        public final String playAuth;
        public final String regionId;
        public final Long expiresAtMs;

        public Source(String kind,
                      String url,
                      String format,
                      String videoId,
                      String playAuth,
                      String regionId,
                      Long expiresAtMs) {
            this.kind = kind;
            this.url = url;
            this.format = format;
            this.videoId = videoId;
            this.playAuth = playAuth;
            this.regionId = regionId;
            this.expiresAtMs = expiresAtMs;
        }

        /**
         * Expiry is checked first against the current clock, so a source can turn invalid between
         * two calls, and a null expiry always fails. A url source needs an https URL and a format;
         * a vidAuth source needs its three ids.
         */
        boolean isValid() {
            if (expiresAtMs == null
                    || expiresAtMs <= System.currentTimeMillis()) {
                return false;
            }
            if ("url".equals(kind)) {
                return isHttpsUrl(url) && !isBlank(format);
            }
            if ("vidAuth".equals(kind)) {
                return !isBlank(videoId)
                        && !isBlank(playAuth)
                        && !isBlank(regionId);
            }
            return false;
        }

        /**
         * URI.create throws IllegalArgumentException on malformed input, which becomes false. A
         * non-https scheme, a missing host or any user info also fails.
         */
        private static boolean isHttpsUrl(String value) {
            if (isBlank(value)) return false;
            try {
                URI uri = URI.create(value);
                return "https".equalsIgnoreCase(uri.getScheme())
                        && !isBlank(uri.getHost())
                        && uri.getUserInfo() == null;
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }
    }

    public static final class PlaybackIntent {
        public final Boolean play;
        public final Boolean muted;
        public final Double rate;
        public final Long positionMs;
        public final Boolean seek;

        public PlaybackIntent(Boolean play,
                              Boolean muted,
                              Double rate,
                              Long positionMs,
                              Boolean seek) {
            this.play = play;
            this.muted = muted;
            this.rate = rate;
            this.positionMs = positionMs;
            this.seek = seek;
        }

        /**
         * play, muted, rate and positionMs must be present, with a supported rate and a
         * non-negative position; seek may be null.
         */
        boolean isValid() {
            return play != null
                    && muted != null
                    && rate != null
                    && isSupportedRate(rate)
                    && positionMs != null
                    && positionMs >= 0;
        }

        /**
         * Audible means play is true and muted is not true. A null muted counts as unmuted here,
         * though isValid rejects it.
         */
        boolean requestsAudio() {
            return Boolean.TRUE.equals(play) && !Boolean.TRUE.equals(muted);
        }

        /**
         * Exact double comparison against six fixed rates, so 1.2 or 0.75 fail; an input matches
         * only if it parses to the same double as the literal.
         */
        private static boolean isSupportedRate(double rate) {
            return rate == 0.5d
                    || rate == 0.8d
                    || rate == 1.0d
                    || rate == 1.25d
                    || rate == 1.5d
                    || rate == 2.0d;
        }
    }
}
