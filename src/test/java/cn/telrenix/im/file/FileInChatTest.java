package cn.telrenix.im.file;

import static com.elvirex.im.local.TestSupport.account;
import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.config.WKConfig;
import com.chat.base.net.ud.aliyun.AliyunCloadUploader;
import com.chat.uikit.chat.ChatActivity;
import com.elvirex.im.local.AppTestRunner;
import com.elvirex.im.local.GGApplication;
import com.elvirex.im.local.TestSupport.Peer;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKConnectStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.server.Accounts;
import stub.server.BackendServer;

/** Files in chat, signed in as one account of the backend stand-in, with the file module joined as the app joins it. */
@RunWith(AppTestRunner.class)
public class FileInChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private Accounts.Account me;
    private Accounts.Account friend;
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.shared();
        me = account();
        friend = account();
        WKConfig.getInstance().setUid(me.uid);
        WKConfig.getInstance().setToken(me.token);
        WKConfig.getInstance().setImToken(me.imToken);
        WKIM.getInstance().getConnectionManager().addOnConnectionStatusListener("test",
                (status, reasonCode) -> statuses.add(status));
        ((GGApplication) app).initializeServices();
    }

    @After
    public void tearDown() {
        WKIM.getInstance().getConnectionManager().disconnect();
    }

    @Test
    public void twoPickedRecentFilesAreUploadedAndSentButAnApkIsNotOffered() throws Exception {
        Map<String, byte[]> recent = new HashMap<>();
        for (String name : new String[]{"notes.txt", "plan.pdf", "app.apk"}) {
            byte[] data = bytes(3000);
            File file = new File(app.getCacheDir(), name);
            Files.write(file.toPath(), data);
            receive("r-" + name, name, data.length, file.getPath(), "");
            if (!name.endsWith(".apk")) recent.put(name, data);
        }
        try (Peer peer = new Peer(friend)) {
            await(() -> statuses.contains(WKConnectStatus.SYNC_COMPLETED));
            ChatActivity chat = openChat();
            ViewGroup toolbar = chat.findViewById(com.chat.uikit.R.id.chatToolbarLayout);
            View fileEntry = null;
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if ("gg_chat_toolbar_file".contentEquals(toolbar.getChildAt(i).getContentDescription())) fileEntry = toolbar.getChildAt(i);
            }
            fileEntry.performClick();
            Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
            ChooseFileActivity chooser = Robolectric.buildActivity(ChooseFileActivity.class, pick).setup().get();
            RecyclerView list = chooser.findViewById(R.id.recyclerView);
            assertEquals(2, list.getChildCount());
            for (int i = 0; i < 2; i++) list.getChildAt(i).<CheckBox>findViewById(R.id.checkBox).performClick();
            chooser.findViewById(com.chat.base.R.id.titleRightLayout).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
            shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

            for (int i = 0; i < 2; i++) {
                JSONObject payload = peer.awaitRecv().getJSONObject("payload");
                assertEquals(8, payload.getInt("type"));
                byte[] sent = recent.remove(payload.getString("fileName"));
                assertEquals(String.valueOf(sent.length), payload.getString("fileSize"));
                assertArrayEquals(sent, fetch(payload.getString("url")));
            }
        }
    }

    @Test
    public void theReceiversRowShowsNameAndSizeAndOpensTheDetailScreen() {
        receive("m-row", "report.pdf", 2048, "", "file/preview/1-x.pdf");
        View row = ((RecyclerView) openChat().findViewById(com.chat.uikit.R.id.recyclerView)).getChildAt(0);
        assertEquals("report.pdf", text(row, R.id.tvFileName));
        assertEquals("2.00KB", text(row, R.id.tvFileSize));
        row.findViewById(R.id.fileBubbleLayout).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(FileDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2048", detail.getStringExtra("fileSize"));
        assertEquals("file/preview/1-x.pdf", detail.getStringExtra("url"));
    }

    @Test
    public void downloadGivesTheSameBytesAndOpensThemThroughTheFileProvider() throws Exception {
        byte[] data = bytes(200_000);
        FileDetailActivity detail = openDetail("manual.pdf", data);
        TextView button = detail.findViewById(R.id.operationBtn);
        button.performClick();
        await(() -> getString(com.chat.base.R.string.btn_open).contentEquals(button.getText()));
        String url = detail.getIntent().getStringExtra("url");
        File local = new File(com.chat.base.config.WKConstants.fileDir + url.hashCode() + "manual.pdf");
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));

        button.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.elvirex.im.local.fileProvider", view.getData().getAuthority());
        assertArrayEquals(data, app.getContentResolver().openInputStream(view.getData()).readAllBytes());
    }

    @Test
    public void saveBeforeAnyDownloadFetchesTheFileAndPutsItInDownloads() throws Exception {
        byte[] data = bytes(5000);
        FileDetailActivity detail = openDetail("sheet.csv", data);
        ShadowContentResolver resolver = shadowOf(detail.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);

        detail.findViewById(com.chat.base.R.id.titleRightIv).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        await(() -> saved.size() == data.length);
        assertArrayEquals(data, saved.toByteArray());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(resolver.getInsertStatements().size() - 1);
        assertEquals("Download", insert.getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
        String name = insert.getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME);
        assertTrue(name.endsWith("sheet.csv"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("/Download/" + name));
    }

    @Test
    public void sizesStepUpPast900AndKeepTwoDecimalsBelow100() {
        assertEquals("900B", FileSizeFormatter.formatFileSize(app, 900));
        assertEquals("0.88KB", FileSizeFormatter.formatFileSize(app, 901));
        assertEquals("900KB", FileSizeFormatter.formatFileSize(app, 900 * 1024));
        assertEquals("0.95MB", FileSizeFormatter.formatFileSize(app, 1_000_000));
        assertEquals("12.50MB", FileSizeFormatter.formatFileSize(app, 12_800 * 1024));
        assertEquals("", FileSizeFormatter.formatFileSize(null, 5));
    }

    /** Uploads the bytes with the app's uploader and opens the detail screen for them, as a receiver would. */
    private FileDetailActivity openDetail(String name, byte[] data) throws Exception {
        File source = new File(app.getCacheDir(), "upload-" + name);
        Files.write(source.toPath(), data);
        String[] url = new String[1];
        AliyunCloadUploader.getInstance().upload(me.uid, (byte) 1, source.getPath(), new AliyunCloadUploader.IUploadBackWithProgress() {
            public void onProgressUpdate(int value) {
            }

            public void onError() {
                url[0] = "";
            }

            public void onSuccess(String path) {
                url[0] = path;
            }
        });
        await(() -> url[0] != null);
        source.delete();
        Intent intent = new Intent(app, FileDetailActivity.class).putExtra("fileName", name)
                .putExtra("fileSize", String.valueOf(data.length)).putExtra("localPath", source.getPath()).putExtra("url", url[0]);
        return Robolectric.buildActivity(FileDetailActivity.class, intent).setup().get();
    }

    private void receive(String id, String name, long size, String localPath, String url) {
        try {
            JSONObject payload = new JSONObject().put("type", 8).put("fileName", name).put("fileSize", String.valueOf(size))
                    .put("localPath", localPath).put("url", url);
            WKIM.getInstance().getMsgManager().saveReceived(Collections.singletonList(new JSONObject()
                    .put("message_id", id).put("message_seq", 1).put("client_msg_no", "c" + id).put("from_uid", friend.uid)
                    .put("channel_id", friend.uid).put("channel_type", 1).put("timestamp", 1_700_000_000L).put("payload", payload)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private ChatActivity openChat() {
        return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", friend.uid).putExtra("channelType", (byte) 1)).setup().get();
    }

    private byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(server.apiUrl() + url).openStream()) {
            return in.readAllBytes();
        }
    }

    private String getString(int id) {
        return app.getString(id);
    }

    private static byte[] bytes(int n) {
        byte[] data = new byte[n];
        new Random(n).nextBytes(data);
        return data;
    }
}
