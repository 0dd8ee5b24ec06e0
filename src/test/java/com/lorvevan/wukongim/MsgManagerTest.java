package com.lorvevan.wukongim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKMsgSetting;
import com.lorvevan.wukongim.entity.WKSyncRecent;
import com.lorvevan.wukongim.manager.MsgManager;
import com.lorvevan.wukongim.msgmodel.WKTextContent;
import com.lorvevan.wukongim.msgmodel.WKVideoContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// The runner every test class shares: a plain one first in a JVM would take the stand-in classes into its sandbox.
@RunWith(com.elvirex.im.local.AppTestRunner.class)
@Config(application = Application.class)
public class MsgManagerTest {
    private final MsgManager manager = WKIM.getInstance().getMsgManager();
    private String uid;

    @Before
    public void setUp() {
        uid = "u" + System.nanoTime();
        WKIM.getInstance().init(RuntimeEnvironment.getApplication(), uid, "token");
    }

    @Test
    public void sendIsStoredAckedAndSurvivesARestart() {
        List<WKMsg> acks = new ArrayList<>();
        manager.addOnSendMsgAckListener("test", acks::add);
        WKMsgSetting setting = new WKMsgSetting();
        setting.receipt = 1;
        manager.sendMessage(new WKTextContent("hi"), setting, "friend", WKChannelType.PERSONAL);
        WKMsg sent = manager.getWithContentType(1, 0, 20).get(0);
        assertEquals(WKMsg.STATUS_SENDING, sent.status);
        assertEquals(uid, sent.fromUID);
        assertEquals(1, sent.setting.receipt);
        assertEquals("hi", ((WKTextContent) sent.baseContentMsgModel).content);

        manager.onSendAck(sent.clientSeq, "m1", 7, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, acks.size());
        assertEquals(WKMsg.STATUS_SUCCESS, acks.get(0).status);

        WKIM.getInstance().init(RuntimeEnvironment.getApplication(), "other" + uid, "t");
        assertNull(manager.getWithMessageID("m1"));
        WKIM.getInstance().init(RuntimeEnvironment.getApplication(), uid, "token");
        WKMsg stored = manager.getWithMessageID("m1");
        assertEquals(sent.clientMsgNO, stored.clientMsgNO);
        assertEquals(WKMsg.STATUS_SUCCESS, stored.status);
        assertEquals(7, manager.getMaxMessageSeq());
    }

    @Test
    public void refusedAckAndUnackedSendsAtRestartFail() {
        manager.sendMessage(new WKTextContent("a"), null, "g1", WKChannelType.GROUP);
        manager.sendMessage(new WKTextContent("b"), null, "g1", WKChannelType.GROUP);
        List<WKMsg> sent = manager.getWithContentType(1, 0, 20);
        manager.onSendAck(sent.get(0).clientSeq, "", 0, 3);
        assertEquals(3, manager.getWithClientMsgNO(sent.get(0).clientMsgNO).status);
        WKIM.getInstance().init(RuntimeEnvironment.getApplication(), "other" + uid, "t");
        WKIM.getInstance().init(RuntimeEnvironment.getApplication(), uid, "token");
        assertEquals(WKMsg.STATUS_FAIL, manager.getWithClientMsgNO(sent.get(1).clientMsgNO).status);
    }

    @Test
    public void mediaGoesThroughTheUploadHookFirst() {
        manager.addOnUploadAttachmentListener((msg, listener) -> {
            WKVideoContent video = (WKVideoContent) msg.baseContentMsgModel;
            if (video.localPath.endsWith("bad.mp4")) {
                listener.onUploadResult(false, video);
            } else {
                video.url = "https://cdn.example/v.mp4";
                listener.onUploadResult(true, video);
            }
        });
        WKVideoContent good = new WKVideoContent();
        good.localPath = "/sdcard/good.mp4";
        WKVideoContent bad = new WKVideoContent();
        bad.localPath = "/sdcard/bad.mp4";
        manager.sendMessage(good, null, "friend", WKChannelType.PERSONAL);
        manager.sendMessage(bad, null, "friend", WKChannelType.PERSONAL);
        manager.addOnUploadAttachmentListener(null);

        List<WKMsg> stored = manager.getWithContentType(5, 0, 20);
        assertEquals(WKMsg.STATUS_FAIL, stored.get(0).status);
        WKVideoContent uploaded = (WKVideoContent) stored.get(1).baseContentMsgModel;
        assertEquals(WKMsg.STATUS_SENDING, stored.get(1).status);
        assertEquals("https://cdn.example/v.mp4", uploaded.url);
        assertEquals("/sdcard/good.mp4", uploaded.localPath);
    }

    @Test
    public void syncedMessagesAreListedByTypeAndUpdatedInPlace() {
        List<WKMsg> refreshed = new ArrayList<>();
        manager.addOnRefreshMsgListener("test", (msg, left) -> refreshed.add(msg));
        List<WKSyncRecent> sync = new ArrayList<>();
        for (int i = 1; i <= 4; i++) sync.add(video("c" + i, i));
        sync.get(1).revoke = 1;
        sync.get(2).is_deleted = 1;
        manager.saveSyncChannelMSGs(sync);

        List<WKMsg> videos = manager.getWithContentType(5, 0, 20);
        assertEquals(2, videos.size());
        assertEquals("c4", videos.get(0).clientMsgNO);
        assertEquals("/v/c4.mp4", ((WKVideoContent) videos.get(0).baseContentMsgModel).localPath);
        assertEquals(1, manager.getWithContentType(5, videos.get(0).clientSeq, 20).size());
        assertEquals(1, manager.getWithContentType(5, 0, 1).size());

        WKSyncRecent revoked = video("c4", 4);
        revoked.revoke = 1;
        revoked.payload.put("localPath", "/elsewhere");
        manager.saveSyncChannelMSGs(List.of(revoked));
        shadowOf(Looper.getMainLooper()).idle();
        WKMsg last = refreshed.get(refreshed.size() - 1);
        assertEquals(1, last.remoteExtra.revoke);
        assertEquals("/v/c4.mp4", ((WKVideoContent) last.baseContentMsgModel).localPath);
        assertFalse(manager.canAccessMessageMedia(videos.get(0)));
        manager.removeRefreshMsgListener("test");
    }

    @Test
    public void flameMediaIsClosedOnceViewed() {
        WKSyncRecent flame = video("f1", 1);
        flame.flame = 1;
        manager.saveSyncChannelMSGs(List.of(flame));
        WKMsg msg = manager.getWithClientMsgNO("f1");
        assertTrue(manager.canAccessMessageMedia(msg));
        manager.updateViewedAt(1, 1000L, "f1");
        assertFalse(manager.canAccessMessageMedia(msg));
        assertEquals(1000L, manager.getWithClientMsgNO("f1").viewedAt);
    }

    private static WKSyncRecent video(String clientMsgNo, long seq) {
        WKSyncRecent recent = new WKSyncRecent();
        recent.client_msg_no = clientMsgNo;
        recent.message_id = "id-" + clientMsgNo;
        recent.message_seq = seq;
        recent.from_uid = "friend";
        recent.channel_id = "friend";
        recent.channel_type = WKChannelType.PERSONAL;
        recent.timestamp = 1_700_000_000L + seq;
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", 5);
        payload.put("url", "https://cdn.example/" + clientMsgNo + ".mp4");
        payload.put("localPath", "/v/" + clientMsgNo + ".mp4");
        recent.payload = payload;
        return recent;
    }
}
