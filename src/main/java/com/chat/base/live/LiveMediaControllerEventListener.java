/*
 * Turns Ali RTC engine callbacks into calls on a LiveMediaController, tagging each with the
 * session identity (current, media and the engine instance) captured when the listener was built.
 * Join, local capture, error and connection callbacks are posted to the controller's main handler,
 * where controller.current decides whether a stale session's event still acts. Publish and
 * subscription callbacks go straight to the controller on the calling thread, carrying the same
 * identity so the controller can make that check itself. Audio capture events take a number from a
 * shared sequence counter and note the capture operation seen at delivery, so diagnostics can
 * compare it with the operation in force when the posted task runs.
 */
package com.chat.base.live;

import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineEventListener;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds no mutable state of its own; every field is final, and ordering state lives in the shared
 * counter and in the controller.
 */
class LiveMediaControllerEventListener extends AliRtcEngineEventListener {
    final LiveMediaController controller;
    /**
     * Together with media and created, forms the identity that is passed to controller.current or
     * handed on with each event.
     */
    final long current;
    final long media;
    /**
     * Used both as part of the identity check and as the source of the connection status read
     * after a loss or recovery.
     */
    final com.alivc.rtc.AliRtcEngine created;
    /**
     * Supplied by the creator and incremented on the callback thread before posting, so recorded
     * sequence numbers follow engine delivery order even if the main thread handles tasks later.
     */
    final AtomicLong audioSequence;
    final LivePublishDiagnostics observation;
    LiveMediaControllerEventListener(final LiveMediaController controller, final long current, final long media,
                                     final AliRtcEngine created, final AtomicLong audioSequence, final LivePublishDiagnostics observation) {
        this.controller = controller;
        this.current = current;
        this.media = media;
        this.created = created;
        this.audioSequence = audioSequence;
        this.observation = observation;
    }

    /**
     * Both join overloads funnel into joined with the same arguments; elapsed time and, in the
     * second overload, the user are dropped.
     */
    @Override public void onJoinChannelResult(final int result, final String channel, final int elapsed) {
        controller.main.post(() -> controller.joined(current, media, created, result, channel));
    }

    @Override public void onJoinChannelResult(final int result, final String channel, final String user,
                                              final int elapsed) {
        controller.main.post(() -> controller.joined(current, media, created, result, channel));
    }

    @Override public void OnLocalAudioStateChanged(final int state) {
        // Captured on the callback thread before posting, so the task can test whether a newer
        // capture operation has started in the meantime.
        final long operation = controller.capture.operation();
        final long sequence = audioSequence.incrementAndGet();
        controller.main.post(() -> {
            // Only events from the current engine and capture operation count as accepted.
            final boolean accepted = controller.current(current, media, created)
                    && (!controller.captureProtocol || controller.capture.resumeCurrent(operation));
            // Records both the operation seen at delivery and the one current now, plus 1 or 0 for
            // accepted, so rejected events remain visible in diagnostics.
            observation.record(LivePublishDiagnostics.Event.AUDIO_CAPTURE_STATE,
                    state,
                    sequence,
                    operation,
                    controller.capture.operation(),
                    media,
                    accepted ? 1L : 0L);
        });
    }

    @Override public void OnLocalDeviceException(
            final com.alivc.rtc.AliRtcEngine.AliRtcEngineLocalDeviceType device,
            final com.alivc.rtc.AliRtcEngine.AliRtcEngineLocalDeviceExceptionType exception,
            final String reserved) {
        // A null enum becomes -1, so for example a null device with a known exception is still
        // recorded as d = -1.
        final int d = device == null ? -1 : device.getValue();
        final int e = exception == null ? -1 : exception.getValue();
        final long operation = controller.capture.operation();
        // Snapshot of the capture source version at delivery; the posted task compares it with the
        // value at handling time.
        final long diagnosticSource = controller.captureSourceVersion;
        final long sequence = audioSequence.incrementAndGet();
        controller.main.post(() -> {
            final boolean accepted = controller.current(current, media, created)
                    && (!controller.captureProtocol || controller.capture.resumeCurrent(operation));
            // A device failure only counts if the capture source has not changed since it was reported.
            if (accepted && diagnosticSource == controller.captureSourceVersion) {
                // The device type and the critical error are set only for accepted events from an
                // unchanged source, while the diagnostic record below is written in every case.
                controller.firstDeviceType = d;
                controller.firstCritical(1, e);
            }
            observation.record(LivePublishDiagnostics.Event.AUDIO_DEVICE_EXCEPTION,
                    d, e, sequence, operation, controller.capture.operation(), media, accepted ? 1L : 0L);
        });
    }

    @Override
    public void onAudioPublishStateChanged(
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishState old,
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishState newState,
            final int elapsed,
            final String channel) {
        // Overloads without a reason pass null, which audio turns into -1.
        audio(old, newState, elapsed, channel, null);
    }

    @Override
    public void onAudioPublishStateChanged(
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishState old,
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishState newState,
            final int elapsed,
            final String channel,
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishStateChangedReason reason) {
        audio(old, newState, elapsed, channel, reason);
    }

    @Override
    public void onAudioPublishStateChanged(
            final com.alivc.rtc.AliRtcEngine.AliRtcAudioTrack track,
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishState old,
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishState newState,
            final int elapsed,
            final String channel) {
        // Track-aware overloads forward only tracks that LiveMediaController.mic accepts; other
        // audio tracks are ignored.
        if (LiveMediaController.mic(track)) audio(old, newState, elapsed, channel, null);
    }

    @Override
    public void onAudioPublishStateChanged(
            final com.alivc.rtc.AliRtcEngine.AliRtcAudioTrack track,
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishState old,
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishState newState,
            final int elapsed,
            final String channel,
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishStateChangedReason reason) {
        if (LiveMediaController.mic(track)) audio(old, newState, elapsed, channel, reason);
    }

    private void audio(final com.alivc.rtc.AliRtcEngine.AliRtcPublishState old,
                       final com.alivc.rtc.AliRtcEngine.AliRtcPublishState newState,
                       final int elapsed,
                       final String channel,
                       final com.alivc.rtc.AliRtcEngine.AliRtcPublishStateChangedReason reason) {
        // The false flag marks audio, where video passes true; both states are converted through
        // LiveMediaController.state and a missing reason becomes -1.
        controller.publishState(current, media, created, observation, false, channel,
                LiveMediaController.state(old), LiveMediaController.state(newState), elapsed,
                reason == null ? -1 : reason.getValue());
    }

    @Override
    public void onVideoPublishStateChanged(
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishState old,
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishState newState,
            final int elapsed,
            final String channel) {
        video(old, newState, elapsed, channel, null);
    }

    @Override
    public void onVideoPublishStateChanged(
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishState old,
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishState newState,
            final int elapsed,
            final String channel,
            final com.alivc.rtc.AliRtcEngine.AliRtcPublishStateChangedReason reason) {
        video(old, newState, elapsed, channel, reason);
    }

    private void video(final com.alivc.rtc.AliRtcEngine.AliRtcPublishState old,
                       final com.alivc.rtc.AliRtcEngine.AliRtcPublishState newState,
                       final int elapsed,
                       final String channel,
                       final com.alivc.rtc.AliRtcEngine.AliRtcPublishStateChangedReason reason) {
        // Same path as audio with the video flag set; the video callbacks carry no track and are
        // never filtered.
        controller.publishState(current, media, created, observation, true, channel,
                LiveMediaController.state(old), LiveMediaController.state(newState), elapsed,
                reason == null ? -1 : reason.getValue());
    }

    @Override
    public void onAudioSubscribeStateChanged(final String user,
                                             final com.alivc.rtc.AliRtcEngine.AliRtcSubscribeState old,
                                             final com.alivc.rtc.AliRtcEngine.AliRtcSubscribeState newState,
                                             final int elapsed, final String channel) {
        // The subscribe overload without a track is always treated as audio, while the track-aware
        // overload below applies the microphone filter first.
        controller.subscriptionState(current, media, created, user,
                LiveRemoteSubscriptions.Track.AUDIO, old, newState, channel);
    }

    @Override
    public void onAudioSubscribeStateChanged(final String user,
                                             final com.alivc.rtc.AliRtcEngine.AliRtcAudioTrack track,
                                             final com.alivc.rtc.AliRtcEngine.AliRtcSubscribeState old,
                                             final com.alivc.rtc.AliRtcEngine.AliRtcSubscribeState newState,
                                             final int elapsed, final String channel) {
        if (LiveMediaController.mic(track)) {
            controller.subscriptionState(current, media, created, user,
                    LiveRemoteSubscriptions.Track.AUDIO, old, newState, channel);
        }
    }

    @Override
    public void onVideoSubscribeStateChanged(final String user,
                                             final com.alivc.rtc.AliRtcEngine.AliRtcSubscribeState old,
                                             final com.alivc.rtc.AliRtcEngine.AliRtcSubscribeState newState,
                                             final int elapsed, final String channel) {
        // Video and screen-share subscriptions each map to their own Track value, and elapsed time
        // is not passed on.
        controller.subscriptionState(current, media, created, user,
                LiveRemoteSubscriptions.Track.VIDEO, old, newState, channel);
    }

    @Override
    public void onScreenShareSubscribeStateChanged(final String user,
                                                   final com.alivc.rtc.AliRtcEngine.AliRtcSubscribeState old,
                                                   final com.alivc.rtc.AliRtcEngine.AliRtcSubscribeState newState,
                                                   final int elapsed, final String channel) {
        controller.subscriptionState(current, media, created, user,
                LiveRemoteSubscriptions.Track.SCREEN, old, newState, channel);
    }

    @Override public void onOccurError(final int error, final String reserved) {
        controller.main.post(() -> {
            // Errors from a stale engine or session are dropped before any recording.
            if (!controller.current(current, media, created)) return;
            // Subscription errors are only recorded; they do not stop the session.
            if (error == 16974852 || error == android.R.attr.fontProviderQuery
                    || error == android.R.attr.primaryContentAlpha) {
                observation.record(LivePublishDiagnostics.Event.SUBSCRIPTION_ERROR, error);
                return;
            }
            // This code is recorded like the ones above but also asks the controller to reconcile
            // the connection instead of stopping.
            if (error == android.R.attr.fontProviderAuthority) {
                observation.record(LivePublishDiagnostics.Event.SUBSCRIPTION_ERROR, error);
                controller.reconcileConnection(current, media, created);
                return;
            }
            // Any other code is treated as fatal: it is noted as the first critical error before
            // stop runs, then recorded and the session is stopped.
            controller.firstCritical(2, error);
            observation.record(LivePublishDiagnostics.Event.RTC_ERROR, error);
            // The stop reason embeds the raw code, for example error 12345 gives
            // "RTC_ERROR_12345".
            controller.stop("RTC_ERROR_" + error, true);
        });
    }

    @Override public void onConnectionLost() {
        controller.main.post(() -> {
            if (!controller.current(current, media, created)) return;
            // No status comes with this callback, so the status is read from the engine when the
            // task runs and -1 stands in for the reason.
            controller.connectionState(current, media, created,
                    created.getCurrentConnectionStatus(), -1);
        });
    }

    @Override public void onConnectionRecovery() {
        controller.main.post(() -> {
            if (!controller.current(current, media, created)) return;
            controller.connectionState(current, media, created,
                    created.getCurrentConnectionStatus(), -1);
            // After the recovered status is applied, the controller refreshes with false.
            controller.refresh(false);
        });
    }

    @Override
    public void onConnectionStatusChange(
            final com.alivc.rtc.AliRtcEngine.AliRtcConnectionStatus status,
            final com.alivc.rtc.AliRtcEngine.AliRtcConnectionStatusChangeReason reason) {
        controller.main.post(() -> {
            // Unlike loss and recovery, this uses the status delivered with the callback, and a
            // null reason is passed as -1.
            if (controller.current(current, media, created)) {
                controller.connectionState(current, media, created, status,
                        reason == null ? -1 : reason.getValue());
            }
        });
    }
}
