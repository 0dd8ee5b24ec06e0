/*
 * Sends chat messages and uploads their media attachments, recording each traced media send as
 * trace events. sendMessage builds send options, lets "send_message" endpoint handlers adjust
 * them, then hands the content to the IM message manager; sendMessages feeds a list through
 * sendMessage on a timer. uploadChatAttachment uploads a file (for video, also an optional cover),
 * reports through the listener and marks IM_SENDING on success. The singleton's constructor
 * registers an ack listener that closes traces as IM_ACKED or FAILED, and the read-receipt
 * endpoint handler.
 */
package com.chat.uikit.chat.manager;

import android.text.TextUtils;

import com.chat.base.WKBaseApplication;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.WKSendMsgMenu;
import com.chat.base.media.MediaSendTracePlan;
import com.chat.base.media.MediaTrace;
import com.chat.base.media.MediaTraceStore;
import com.chat.base.media.VideoUploadPlan;
import com.chat.base.net.ud.WKProgressManager;
import com.chat.base.net.ud.aliyun.AliyunCloadUploader;
import com.chat.base.utils.WKToastUtils;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKSendOptions;
import com.lorvevan.wukongim.interfaces.IUploadAttacResultListener;
import com.lorvevan.wukongim.msgmodel.WKMediaMessageContent;
import com.lorvevan.wukongim.msgmodel.WKVideoContent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class WKSendMsgUtils {
    /**
     * Runs once, when the holder class first loads, so the ack listener under
     * "media_trace_diagnostics" and the endpoint handler are registered a single time.
     */
    private WKSendMsgUtils() {
        WKIM.getInstance().getMsgManager().addOnSendMsgAckListener(
                "media_trace_diagnostics",
                msg -> {
                    if (!(msg.baseContentMsgModel instanceof WKMediaMessageContent)) return;
                    WKMediaMessageContent media =
                            (WKMediaMessageContent) msg.baseContentMsgModel;
                    // Media without a trace id was never traced, so its ack records nothing.
                    if (TextUtils.isEmpty(media.mediaTraceId)) return;
                    // Status 1 counts as acknowledged; any other status closes the trace as FAILED
                    // with the status in the reason, e.g. status 2 gives "IM_ACK_2".
                    if (msg.status == 1) {
                        recordIm(media.mediaTraceId, MediaTrace.Stage.IM_ACKED, "");
                    } else {
                        recordIm(media.mediaTraceId, MediaTrace.Stage.FAILED,
                                "IM_ACK_" + msg.status);
                    }
                });
        // A channel that asks for read receipts gets them on every message sent to it, batch sends included.
        EndpointManager.getInstance().setMethod("channel_receipt", "send_message", object -> {
            WKSendMsgMenu menu = (WKSendMsgMenu) object;
            WKChannel stored = WKIM.getInstance().getChannelManager().getChannel(menu.channel.channelID, menu.channel.channelType);
            // Only raises the flag to 1; with no stored channel, or a stored value other than 1,
            // the options stay as the sender set them.
            if (stored != null && stored.receipt == 1) menu.options.setting.receipt = 1;
            return null;
        });
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and class
     * initialisation makes that happen once across threads.
     */
    private static class SendMsgUtilsBinder {
        private final static WKSendMsgUtils utils = new WKSendMsgUtils();
    }

    public static WKSendMsgUtils getInstance() {
        return SendMsgUtilsBinder.utils;
    }

    public void sendMessage(WKMsg wkMsg) {
        if (wkMsg.baseContentMsgModel instanceof WKMediaMessageContent) {
            WKMediaMessageContent media =
                    (WKMediaMessageContent) wkMsg.baseContentMsgModel;
            boolean video = media instanceof WKVideoContent;
            String coverLocalPath = video ? ((WKVideoContent) media).coverLocalPath : "";
            // While an attachment is still pending, IM_SENDING is recorded later by
            // completeAttachmentUpload, so it is recorded here only when no upload remains.
            if (!TextUtils.isEmpty(media.mediaTraceId) && !MediaSendTracePlan.hasPendingAttachment(
                    media.url, media.localPath, video, coverLocalPath)) {
                recordIm(media.mediaTraceId, MediaTrace.Stage.IM_SENDING, "");
            }
        }
        WKSendOptions options = new WKSendOptions();
        options.robotID = wkMsg.robotID;
        // Without a message setting, the new options keep their default setting.
        if (wkMsg.setting != null) {
            options.setting = wkMsg.setting;
        }
        WKChannel channel = wkMsg.getChannelInfo();
        // Falls back to a bare channel built from the message's id and type when no channel info
        // is attached.
        if (channel == null) channel = new WKChannel(wkMsg.channelID, wkMsg.channelType);
        // Handlers run first and may change the options in place, such as the receipt flag, so
        // this call must come before sendWithOptions.
        EndpointManager.getInstance().invokes("send_message", new WKSendMsgMenu(channel, options));
        WKIM.getInstance().getMsgManager().sendWithOptions(wkMsg.baseContentMsgModel,
                channel, options);
    }


    public void sendMessages(List<SendMsgEntity> list) {
        if (list.isEmpty()) return;
        // Single-element arrays let the anonymous task change the timer and index it captures.
        Timer[] timer = {new Timer()};
        int[] index = {0};
        // The first send runs at once, then one every 150 ms on the timer's thread; three entries
        // go out at about 0, 150 and 300 ms.
        timer[0].schedule(new TimerTask() {
            @Override
            public void run() {
                // On the last entry the timer is cancelled before sending; the current run still
                // finishes, so the last message goes out and no further tick fires.
                if (index[0] == list.size() - 1) {
                    timer[0].cancel();
                    timer[0] = null;
                }
                WKMsg wkMsg = new WKMsg();
                wkMsg.channelID = list.get(index[0]).wkChannel.channelID;
                wkMsg.channelType = list.get(index[0]).wkChannel.channelType;
                wkMsg.type = list.get(index[0]).messageContent.type;
                wkMsg.baseContentMsgModel = list.get(index[0]).messageContent;
                sendMessage(wkMsg);
                index[0]++;
            }
        }, 0, 150);

    }

    void uploadChatAttachment(WKMsg msg, IUploadAttacResultListener listener) {
        // Single-file media types; type 5 (video) also uploads a cover
        if (msg.type == 2
                || msg.type == 3
                || msg.type == 4
                || msg.type == 6
                || msg.type == 8) {
            WKMediaMessageContent media = (WKMediaMessageContent) msg.baseContentMsgModel;
            ensureTrace(media);
            // An existing url means the file is already uploaded, so it completes straight away;
            // with neither url nor local path the upload fails.
            if (!TextUtils.isEmpty(media.url)) {
                completeAttachmentUpload(listener, media);
            } else if (!TextUtils.isEmpty(media.localPath)) {
                AliyunCloadUploader.getInstance().upload(msg.channelID,msg.channelType, media.localPath, media.mediaTraceId, new AliyunCloadUploader.IUploadBackWithProgress() {
                    // Default failure reason, replaced by whatever the uploader reports through
                    // onDiagnostic before onError.
                    private String reason = "UPLOAD_FAILED";

                    @Override
                    public void onProgressUpdate(int percentage) {
                        // Progress is keyed by the message's clientSeq.
                        WKProgressManager.Companion.getInstance().seekProgress(msg.clientSeq,percentage);
                    }

                    @Override
                    public void onSuccess(String url) {
                        media.url = url;
                        completeAttachmentUpload(listener, media);
                    }

                    @Override
                    public void onError() {
                        showUploadFailure(media.mediaTraceId, reason);
                        listener.onUploadResult(false, media);
                    }

                    @Override
                    public void onDiagnostic(String traceId, String stage,
                            String failureReason) {
                        reason = failureReason;
                    }
                });
            } else listener.onUploadResult(false, media);
        } else if (msg.type == 5) {
            WKVideoContent video = (WKVideoContent) msg.baseContentMsgModel;
            ensureTrace(video);
            // When the video itself needs no upload, only the cover step remains.
            if (!VideoUploadPlan.needsVideoUpload(video.url)) {
                uploadOptionalVideoCover(msg, video, listener);
                return;
            }
            AliyunCloadUploader.getInstance().upload(msg.channelID, msg.channelType,
                    video.localPath, video.mediaTraceId,
                    new AliyunCloadUploader.IUploadBackWithProgress() {
                        private String reason = "VIDEO_UPLOAD_FAILED";

                @Override
                public void onProgressUpdate(int percentage) {
                    WKProgressManager.Companion.getInstance().seekProgress(msg.clientSeq, percentage);
                }

                @Override
                public void onSuccess(String url) {
                    video.url = url;
                    // The listener is not called here; the cover step reports the result for the
                    // whole video.
                    uploadOptionalVideoCover(msg, video, listener);
                }

                        @Override
                        public void onError() {
                            showUploadFailure(video.mediaTraceId, reason);
                            listener.onUploadResult(false, video);
                        }

                        @Override
                        public void onDiagnostic(String traceId, String stage,
                                String failureReason) {
                            reason = failureReason;
                        }
                    });
        }

    }

    /**
     * Ends every successful video path: uploads the local cover when VideoUploadPlan says one is
     * needed, and reports success whether or not that upload works.
     */
    private void uploadOptionalVideoCover(WKMsg msg, WKVideoContent video,
                                          IUploadAttacResultListener listener) {
        if (!VideoUploadPlan.needsCoverUpload(video.cover, video.coverLocalPath)) {
            completeAttachmentUpload(listener, video);
            return;
        }
        AliyunCloadUploader.getInstance().upload(msg.channelID, msg.channelType,
                video.coverLocalPath, video.mediaTraceId + "-cover",
                new AliyunCloadUploader.IUploadBackWithProgress() {
            @Override
            public void onProgressUpdate(int percentage) {
            }

            @Override
            public void onSuccess(String url) {
                video.cover = url;
                completeAttachmentUpload(listener, video);
            }

            @Override
            public void onError() {
                // A failed cover still completes as success, so the video is sent with whatever
                // cover value it already had.
                completeAttachmentUpload(listener, video);
            }
        });
    }

    /**
     * Shared success path: records IM_SENDING for the trace, then reports the content carrying its
     * new url.
     */
    private void completeAttachmentUpload(IUploadAttacResultListener listener,
                                          WKMediaMessageContent media) {
        recordIm(media.mediaTraceId, MediaTrace.Stage.IM_SENDING, "");
        listener.onUploadResult(true, media);
    }

    private void ensureTrace(WKMediaMessageContent media) {
        // Untraced media gets a random UUID so trace events and failure toasts have an id.
        if (TextUtils.isEmpty(media.mediaTraceId)) {
            media.mediaTraceId = UUID.randomUUID().toString();
        }
    }

    private void recordIm(String traceId, MediaTrace.Stage stage, String reason) {
        MediaTraceStore.get(WKBaseApplication.getInstance().getContext()).appendQuietly(
                MediaTrace.resume(traceId).event(stage, reason));
    }

    private void showUploadFailure(String traceId, String reason) {
        // Shows at most the first 8 characters of the trace id, e.g. a UUID "3f2a9c1e-..." shows
        // as 3f2a9c1e; an empty id shows "unknown".
        String shortTrace = TextUtils.isEmpty(traceId) ? "unknown" : traceId.substring(0,
                Math.min(8, traceId.length()));
        // Reasons starting with VERIFY_ get the text saying the server did not confirm the file;
        // all others get the network-check text.
        String action = reason != null && reason.startsWith("VERIFY_")
                ? "服务器未确认文件，请重试" : "上传失败，请检查网络后重试";
        WKToastUtils.getInstance().showToastNormal(action + "（编号 " + shortTrace + "）");
    }

}
