/*
 * Receives RTC engine callbacks for one publish attempt and passes them to the controller, tagged
 * with the tokens and engine captured at construction so callbacks from a stale attempt can be
 * ignored. Most handlers copy SDK values on the calling thread, then post work to controller.main,
 * where controller.current(currentToken,mediaToken,created) is checked before any controller state
 * changes. Local audio and video stats feed readiness evidence and then publishPhase. Remote user
 * and track notices update subscriptions and peer rendering. Auth expiry, bye and audio focus loss
 * lead to refresh, stop or interruption.
 */
package com.chat.base.live;

import android.os.SystemClock;

import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineNotify;

import java.util.concurrent.atomic.AtomicLong;

class LiveMediaStatsListener extends AliRtcEngineNotify{
        final LiveMediaController controller;
        /**
         * currentToken, mediaToken and created together form the identity that controller.current
         * compares against the controller's live attempt.
         */
        final long currentToken;
        final long mediaToken;
        final AliRtcEngine created;
        final LivePublishDiagnostics observation;
        /**
         * Counter supplied by the caller and incremented once per non-null audio stats callback,
         * so each AUDIO_RAW_STATS record carries an ordering number even when the sample is later
         * rejected.
         */
        final AtomicLong audioSequence;
        LiveMediaStatsListener(LiveMediaController value,long expected,long publish,AliRtcEngine engine,
                               LivePublishDiagnostics record,AtomicLong sequence){
            controller=value;
            currentToken=expected;
            mediaToken=publish;
            created=engine;
            observation=record;
            audioSequence=sequence;
        }
        @Override
        public void onFirstAudioPacketSent(String channel,int elapsed){
            controller.packet(currentToken,mediaToken,created,observation,false,channel,elapsed);
        }
        @Override
        public void onFirstAudioPacketSent(String channel, AliRtcEngine.AliRtcAudioTrack track,int elapsed){
            // Only microphone-track packets count; other audio tracks are dropped.
            if(LiveMediaController.mic(track))controller.packet(currentToken,mediaToken,created,observation,false,channel,elapsed);
        }
        @Override
        public void onFirstVideoPacketSent(String channel, AliRtcEngine.AliRtcVideoTrack track,int elapsed){
            // Only camera-track packets are forwarded, flagged as video.
            if(LiveMediaController.camera(track))controller.packet(currentToken,mediaToken,created,observation,true,channel,elapsed);
        }
        @Override
        public void onRtcLocalAudioStats(AliRtcEngine.AliRtcLocalAudioStats stats){
            // Fields are copied here, on the SDK thread, because the posted lambda runs later and
            // reads only these finals; trackValue is -1 when the track is null.
            if(stats==null)return;
            final int bitrate=stats.sentBitrate;
            final int packets=stats.sentCount;
            final long bytes=stats.sendBytes;
            final int trackValue=stats.track==null?-1:stats.track.getValue();
            final boolean requiredTrack=LiveMediaController.mic(stats.track);
            // The capture operation and source version are sampled at callback time so the
            // main-thread check can tell whether capture was restarted or its source replaced in
            // between.
            final long operationId=controller.capture.operation();
            final long sourceVersion=controller.captureSourceVersion;
            final long sampleSequence=audioSequence.incrementAndGet();
            controller.main.post(()->{
                boolean currentSdk=controller.current(currentToken,mediaToken,created);
                // When captureProtocol is off, both capture checks pass automatically and only the
                // SDK token and track decide acceptance.
                boolean currentCapture=!controller.captureProtocol||controller.capture.resumeCurrent(operationId);
                boolean currentSource=!controller.captureProtocol||sourceVersion==controller.captureSourceVersion;
                // The raw sample is recorded before filtering; the accepted value is 1 only if all
                // four checks pass, and the mask sets 1 for a stale SDK, 2 for a non-current
                // capture operation, 4 for a non-microphone track and 8 for a changed source, e.g.
                // a stale SDK on a non-microphone track gives 1|4=5.
                observation.record(LivePublishDiagnostics.Event.AUDIO_RAW_STATS,trackValue,sampleSequence,
                        operationId,controller.capture.operation(),mediaToken,
                        currentSdk&&currentCapture&&currentSource&&requiredTrack?1:0,
                        (currentSdk?0:1)|(currentCapture?0:2)|(requiredTrack?0:4)|(currentSource?0:8),
                        bitrate,bytes,packets);
                // Rejected samples stop after diagnostics and leave the firstAudio fields and
                // evidence untouched.
                if(!currentSdk||!currentCapture||!currentSource||!requiredTrack)return;
                controller.firstAudioBitrate=bitrate;
                controller.firstAudioPackets=packets;
                // Uses the monotonic clock here, while evidence timestamps below use wall-clock
                // milliseconds.
                controller.firstAudioStatsAt=SystemClock.elapsedRealtime();
                observation.record(LivePublishDiagnostics.Event.LOCAL_AUDIO_UPLINK,bitrate,bytes,packets);
                if(controller.captureProtocol){
                    // Authority needs applied capture with the microphone on, permission granted
                    // and not pending, no publish ban, no interruption unless a resume was
                    // requested, and either foreground or active background media with the
                    // microphone service running for this session.
                    boolean authority=controller.captureApplied&&controller.capture.microphone()
                            &&controller.microphoneCaptured&&!controller.permissionPending
                            &&controller.audioPermission()&&!controller.audioPublishBanned
                            &&(!controller.capture.interrupted()||controller.resumeRequested)
                            &&(controller.foreground||controller.backgroundMediaActive
                            &&LiveMicrophoneService.ready(controller.session));
                    // Confirmation additionally needs a pending audio confirmation for this same
                    // capture operation that is still current.
                    boolean confirmed=authority&&controller.audioConfirmationOperation==operationId
                            &&controller.audioConfirmationCurrent();
                    if(!confirmed)controller.clearAudioConfirmation();
                    observation.record(LivePublishDiagnostics.Event.CAPTURE_AUDIO_EVIDENCE,operationId,
                            confirmed?1:0,authority?1:0,controller.audioPublishBanned?1:0);
                    // Without authority the sample counts as lost evidence: readiness is told, the
                    // evidence time is cleared and publishPhase is not called.
                    if(!authority){
                        controller.readiness.audioEvidenceLost();
                        controller.audioEvidenceAt=0L;
                        return;
                    }
                }
                if(controller.captureProtocol){
                    // A positive result stamps fresh evidence, a negative one clears it, and zero
                    // keeps the previous timestamp.
                    int result=controller.readiness.audioFreshStats(bitrate,bytes,packets);
                    if(result>0)controller.audioEvidenceAt=System.currentTimeMillis();
                    else if(result<0)controller.audioEvidenceAt=0;
                }else{
                    controller.readiness.audioStats(bitrate,bytes,packets);
                    // Evidence counts only when both bitrate and packets are positive, e.g.
                    // bitrate 32 with 0 packets clears it to 0.
                    controller.audioEvidenceAt=bitrate>0&&packets>0?System.currentTimeMillis():0;
                }
                controller.publishPhase();
            });
        }
        @Override
        public void onRtcLocalVideoStats(AliRtcEngine.AliRtcLocalVideoStats stats){
            // Non-camera or null stats are ignored entirely, diagnostics included.
            if(stats==null||!LiveMediaController.camera(stats.track))return;
            final long operationId=controller.capture.operation();
            final long sourceVersion=controller.captureSourceVersion;
            // These diagnostics are handed off on the SDK thread with the attempt tokens, before
            // the main-thread staleness check.
            controller.diagnostic(currentToken,mediaToken,created,observation,LivePublishDiagnostics.Event.LOCAL_VIDEO_UPLINK,
                    stats.sentBitrate,stats.videoSendBytes,stats.sentFps);
            controller.diagnostic(currentToken,mediaToken,created,observation,LivePublishDiagnostics.Event.VIDEO_ENCODER,
                    stats.targetEncodeBitrate,stats.actualEncodeBitrate,stats.rtt);
            final int bitrate=stats.sentBitrate;
            final int fps=stats.sentFps;
            final long bytes=stats.videoSendBytes;
            controller.main.post(()->{
                // The capture operation and source checks apply only under captureProtocol;
                // otherwise the SDK token alone decides.
                if(!controller.current(currentToken,mediaToken,created)
                        ||controller.captureProtocol&&(!controller.capture.resumeCurrent(operationId)
                        ||sourceVersion!=controller.captureSourceVersion))return;
                controller.firstVideoBytes=bytes;
                controller.firstVideoStatsAt=SystemClock.elapsedRealtime();
                controller.readiness.videoSendStats(bitrate,bytes,fps);
                // Video evidence needs both bitrate and fps above zero.
                controller.videoEvidenceAt=bitrate>0&&fps>0?System.currentTimeMillis():0;
                controller.publishPhase();
            });
            // Called on the callback thread with the sampled operation and source version,
            // independently of the posted update above.
            controller.videoStats(currentToken,mediaToken,created,observation,operationId,
                    sourceVersion,stats.captureFps,stats.encodeFps,stats.sentFps,stats.captureWidth,
                    stats.captureHeight,stats.encodeWidth,stats.encodeHeight,stats.codeType,stats.avgQp,
                    stats.renderFps);
        }
        @Override
        public void onAliRtcStats(AliRtcEngine.AliRtcStats stats){
            if(stats!=null)controller.diagnostic(currentToken,mediaToken,created,observation,LivePublishDiagnostics.Event.UPLINK_NETWORK,
                    stats.availableSendKbitrate,stats.sentKbitrate,stats.sentLossRate,stats.sentLossPkts,
                    stats.sentExpectedPkts,stats.lastmileDelay);
        }
        @Override
        public void onRemoteUserOnLineNotify(String user,int elapsed){
            controller.main.post(()->{
                if(controller.current(currentToken,mediaToken,created)){
                    // Marks the user online before syncPeers so the sync sees the new state.
                    controller.subscriptions.online(mediaToken,user,true);
                    controller.syncPeers();
                }
            });
        }
        @Override
        public void onRemoteUserOffLineNotify(String user,AliRtcEngine.AliRtcUserOfflineReason reason){
            controller.main.post(()->{
                if(controller.current(currentToken,mediaToken,created)){
                    controller.subscriptions.online(mediaToken,user,false);
                    // Going offline re-renders peers without a full syncPeers.
                    controller.renderPeers();
                }
            });
        }
        @Override
        public void onRemoteTrackAvailableNotify(String user,AliRtcEngine.AliRtcAudioTrack audio,
                                                 AliRtcEngine.AliRtcVideoTrack video){
            controller.main.post(()->{
                if(controller.current(currentToken,mediaToken,created)){
                    controller.syncPeers();
                    // Screen is reported for both the screen-only and combined tracks; camera and
                    // microphone use the shared track helpers.
                    controller.subscriptions.available(mediaToken,user,LiveMediaController.mic(audio),
                            LiveMediaController.camera(video),
                            video==AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen
                                    ||video==AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth);
                    controller.renderPeers();
                }
            });
        }
        @Override public void onAuthInfoWillExpire(){
            controller.main.post(()->{
                if(controller.current(currentToken,mediaToken,created)){
                    controller.observeFirstAuth(1,0);
                    // lastAuthRefresh is cleared before refresh(false), so that refresh does not
                    // see an earlier refresh time.
                    controller.lastAuthRefresh=0;
                    controller.refresh(false);
                }
            });
        }
        @Override public void onAuthInfoExpired(){
            controller.main.post(()->{
                if(controller.current(currentToken,mediaToken,created)){
                    controller.observeFirstAuth(2,1);
                    controller.firstCritical(4,1);
                    // An expired token ends the session instead of refreshing it.
                    controller.stop("MEDIA_AUTH_EXPIRED",true);
                }
            });
        }
        @Override public void onBye(int reason){
            controller.main.post(()->{
                if(controller.current(currentToken,mediaToken,created)){
                    observation.record(LivePublishDiagnostics.Event.RTC_BYE,reason);
                    controller.stop("MEDIA_SESSION_REVOKED",true);
                }
            });
        }
        @Override
        public void onAudioFocusChange(int focus){
            // Only negative focus values interrupt; zero and positive values are ignored.
            if(focus<0)controller.main.post(()->{
                if(controller.current(currentToken,mediaToken,created))controller.interrupted("AUDIO_INTERRUPTED");
            });
        }
}
