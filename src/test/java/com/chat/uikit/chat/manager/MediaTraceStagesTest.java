/*
 * Sends two video messages through `WKSendMsgUtils` and scans the recorded trace events for each
 * trace id's `im_sending` stage.
 */
package com.chat.uikit.chat.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.chat.base.media.MediaTraceStore;
import com.elvirex.im.local.AppTestRunner;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKVideoContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** A media send records IM_SENDING only once nothing is left to upload. */
@RunWith(AppTestRunner.class)
public class MediaTraceStagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void imSendingIsRecordedOnlyWhenNoAttachmentIsPending() {
        // The IM client is initialised first so that `sendMessage` has a user to send as.
        WKIM.getInstance().init(app, "u-trace", "t");
        String id = String.valueOf(System.nanoTime());
        // One content already has a remote url; the other has only a local path that points at no
        // file, so it still needs an upload.
        WKVideoContent uploaded = new WKVideoContent();
        uploaded.url = "file/preview/v.mp4";
        uploaded.mediaTraceId = "uploaded-" + id;
        WKVideoContent pending = new WKVideoContent();
        pending.localPath = "/nowhere/v.mp4";
        pending.mediaTraceId = "pending-" + id;
        send(uploaded);
        send(pending);
        assertTrue(recorded("uploaded-" + id, "im_sending"));
        assertFalse(recorded("pending-" + id, "im_sending"));
    }

    private static void send(WKVideoContent content) {
        WKMsg msg = new WKMsg();
        msg.channelID = "u-peer";
        msg.channelType = 1;
        msg.type = content.type;
        msg.baseContentMsgModel = content;
        WKSendMsgUtils.getInstance().sendMessage(msg);
    }

    private boolean recorded(String traceId, String stage) {
        // Only the latest 200 events are checked, matched by substring on their JSON text for both
        // trace id and stage.
        for (String event : MediaTraceStore.get(app).latest(200)) {
            if (event.contains("\"trace_id\":\"" + traceId + "\"") && event.contains("\"stage\":\"" + stage + "\"")) return true;
        }
        return false;
    }
}
