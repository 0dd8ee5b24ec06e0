/*
 * Signs in a fresh account and initialises WKVideoApplication, which the tests then reach only
 * through EndpointManager names. open() writes a file of a set size, registers it with
 * ShadowMediaPlayer, saves a received message carrying the given flame flag, invokes "play_video"
 * from a plain activity, and replays the started intent into PlayVideoActivity. The playback test
 * compares a normal message with a burn-after-read one. The compression test invokes
 * "videoCompress" twice and checks the order of the callbacks and that both paths come back
 * uncompressed.
 */
package com.chat.video;

import static com.elvirex.im.local.TestSupport.account;
import static com.elvirex.im.local.TestSupport.find;
import static com.elvirex.im.local.TestSupport.idle;
import static com.elvirex.im.local.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.PlayVideoMenu;
import com.chat.base.endpoint.entity.VideoCompressMenu;
import com.elvirex.im.local.AppTestRunner;
import com.lorvevan.wukongim.WKIM;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The video module as the app joins it: "play_video" opens the player, "videoCompress" queues album videos. */
@RunWith(AppTestRunner.class)
public class VideoJobsTest {
    /**
     * One application object for the file paths, the media player registration and module
     * initialisation.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        signIn(account());
        WKVideoApplication.getInstance().init(app);
    }

    private PlayVideoActivity open(String messageId, int flame) throws Exception {
        // Named by message id, so each call gets a file of its own.
        File video = new File(app.getCacheDir(), "clip-" + messageId + ".mp4");
        // The content does not matter: what the player sees of the file comes from the media info
        // registered below.
        write(video, 1024);
        // The platform player can prepare this file's URI alone: any other source fails and the cover stays up.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("file:///" + video.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Stores a received message under this id with the flame value, so the player can look the
        // message up by messageId.
        WKIM.getInstance().getMsgManager().saveReceived(Collections.singletonList(new JSONObject()
                .put("message_id", messageId).put("channel_id", "friend").put("channel_type", 1)
                .put("flame", flame).put("payload", new JSONObject().put("type", 5))));
        // A plain host activity, so that the player's start intent is recorded on it.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        PlayVideoMenu menu = new PlayVideoMenu(chat, null, "视频", video.getAbsolutePath(), "");
        menu.messageId = messageId;
        EndpointManager.getInstance().invoke("play_video", menu);
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records startActivity, so the recorded intent is built into a real
        // player.
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, started).setup().get();
        // Running the main looper lets the player prepare before its cover is checked.
        idle();
        // The message's video plays: its cover has given way.
        ImageView cover = find(player.getGSYVideoPlayer(), ImageView.class);
        assertFalse(cover.isShown());
        return player;
    }

    @Test
    public void playVideoOpensAMessageVideoAndRefusesToSaveABurnAfterReadOne() throws Exception {
        // nanoTime keeps message ids distinct across calls.
        PlayVideoActivity plain = open("m" + System.nanoTime(), 0);
        assertEquals(View.VISIBLE, plain.findViewById(R.id.saveVideoTv).getVisibility());
        plain.getGSYVideoPlayer().performLongClick();
        // A normal message offers saving, both through the visible save button and the long-press
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // After the reset getLatestDialog returns null unless the next player opens a dialog.
        ShadowDialog.reset();

        PlayVideoActivity flame = open("f" + System.nanoTime(), 1);
        // With flame 1 the save button is hidden and a long press opens no dialog.
        assertEquals(View.GONE, flame.findViewById(R.id.saveVideoTv).getVisibility());
        flame.getGSYVideoPlayer().performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void albumCompressionPassesASmallFileThroughAndQueuesALargeOne() throws Exception {
        File small = new File(app.getCacheDir(), "small.mp4");
        File large = new File(app.getCacheDir(), "large.mp4");
        write(small, 1024);
        // 2 × 1024 × 1024 = 2,097,152 bytes, against 1,024 for the small file.
        write(large, 2 * 1024 * 1024);
        List<String> results = new ArrayList<>();
        // invoke returns Boolean.TRUE for both calls, before either callback has run.
        assertEquals(Boolean.TRUE, EndpointManager.getInstance().invoke("videoCompress",
                new VideoCompressMenu(large.getAbsolutePath(), (path, compressed) -> results.add("large " + path + " " + compressed))));
        assertEquals(Boolean.TRUE, EndpointManager.getInstance().invoke("videoCompress",
                new VideoCompressMenu(small.getAbsolutePath(), (path, compressed) -> results.add("small " + path + " " + compressed))));
        // The results are checked only after the main looper has run, where the queued jobs report
        // back.
        idle();
        // The large file is unreadable as a video, so it comes back unchanged, ahead of the small one queued after it.
        assertEquals(List.of("large " + large.getAbsolutePath() + " false", "small " + small.getAbsolutePath() + " false"), results);
    }

    private static void write(File file, int size) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives a file of exactly size bytes, cutting back a longer file left by an
            // earlier run.
            out.setLength(size);
        }
    }
}
