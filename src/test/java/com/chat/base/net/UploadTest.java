/*
 * Exercises AliyunCloadUploader, WKUploader and WKDownloader against the shared BackendServer.
 * Each result is read back through WKApiConfig.getShowUrl and compared byte for byte. The server's
 * objects map holds what reached its bucket, and bucketDown switches the bucket off so uploads
 * must take another path. tearDown resets bucketDown, so one test's outage does not carry into the
 * next.
 */
package com.chat.base.net;

import static com.elvirex.im.local.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKApiConfig;
import com.chat.base.net.ud.WKDownloader;
import com.chat.base.net.ud.WKProgressManager;
import com.chat.base.net.ud.WKUploader;
import com.chat.base.net.ud.aliyun.AliyunCloadUploader;
import com.elvirex.im.local.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import stub.server.BackendServer;

/** Uploads and downloads against the stand-in: direct to its bucket, the server fallback, chunks, and bytes kept. */
@RunWith(AppTestRunner.class)
public class UploadTest {
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.shared();
        app = RuntimeEnvironment.getApplication();
        WKBaseApplication.getInstance().init(app.getPackageName(), app);
        NetTestSupport.signIn();
    }

    @After
    public void tearDown() {
        server.net.bucketDown = false;
    }

    /**
     * Seeding Random with the size makes the content repeatable: the same size always gives the
     * same bytes. The file goes into the cache dir and overwrites any earlier file of that name.
     */
    private File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Uploads as the chat does and answers the stored path. */
    private String upload(File file) throws Exception {
        // The callbacks may run on another thread, so results go into atomic references; a failure
        // ends the wait at once instead of running into the timeout.
        AtomicReference<String> path = new AtomicReference<>();
        AtomicReference<Boolean> failed = new AtomicReference<>(false);
        AliyunCloadUploader.getInstance().upload("channel1", (byte) 1, file.getPath(),
                new AliyunCloadUploader.IUploadBackWithProgress() {
                    @Override
                    public void onProgressUpdate(int value) {
                    }

                    @Override
                    public void onError() {
                        failed.set(true);
                    }

                    @Override
                    public void onSuccess(String url) {
                        path.set(url);
                    }
                });
        await(() -> path.get() != null || failed.get());
        assertFalse("upload failed", failed.get());
        return path.get();
    }

    private static byte[] stored(String path) throws Exception {
        // Fetched with a plain URL stream, outside the app's HTTP clients, so the check sees the
        // bytes the server hands out at that path.
        try (InputStream in = new URL(WKApiConfig.getShowUrl(path)).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void smallUploadGoesDirectAndLandsByteForByte() throws Exception {
        File file = file("photo.jpg", 300_000);
        byte[] bytes = Files.readAllBytes(file.toPath());
        String path = upload(file);
        assertArrayEquals(bytes, stored(path));
        // A direct upload must also leave identical bytes among the bucket's objects, not only at
        // the served path.
        assertTrue(server.net.objects.values().stream().anyMatch(o -> java.util.Arrays.equals(o, bytes)));
    }

    @Test
    public void directFailureAfterPrepareFallsBackToServer() throws Exception {
        // With the bucket down, the upload still succeeds but no object is added, so the bytes
        // reached storage by another route.
        server.net.bucketDown = true;
        File file = file("voice.amr", 200_000);
        byte[] bytes = Files.readAllBytes(file.toPath());
        int objectsBefore = server.net.objects.size();
        assertArrayEquals(bytes, stored(upload(file)));
        assertEquals(objectsBefore, server.net.objects.size());
    }

    @Test
    public void largeUploadGoesInChunksAndMerges() throws Exception {
        server.net.bucketDown = true;
        // 5 × 1024 × 1024 + 700,000 = 5,942,880 bytes, sized for the chunked path this test names;
        // the served file must equal the original.
        File file = file("video.mp4", 5 * 1024 * 1024 + 700_000);
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored(upload(file)));
    }

    @Test
    public void downloadThroughLoggingClientKeepsBytes() throws Exception {
        File file = file("data.bin", 70_000);
        AtomicReference<String> path = new AtomicReference<>();
        // An error is recorded as an empty path so the wait ends; the download then runs against
        // whatever path came back.
        WKUploader.getInstance().ggUpload(file.getPath(), "/1/channel1/data.bin", "chat", new WKUploader.IUploadBack() {
            @Override
            public void onSuccess(String url) {
                path.set(url);
            }

            @Override
            public void onError() {
                path.set("");
            }
        });
        await(() -> path.get() != null);
        File saved = new File(app.getCacheDir(), "saved.bin");
        AtomicReference<String> done = new AtomicReference<>();
        // A failure is stored in done with a prefix, so the equality check below shows the message
        // instead of waiting forever.
        WKDownloader.Companion.getInstance().download(WKApiConfig.getShowUrl(path.get()), saved.getPath(),
                new WKProgressManager.IProgress() {
                    @Override
                    public void onProgress(Object tag, int progress) {
                    }

                    @Override
                    public void onSuccess(Object tag, String savedPath) {
                        done.set(savedPath);
                    }

                    @Override
                    public void onFail(Object tag, String msg) {
                        done.set("failed: " + msg);
                    }
                });
        await(() -> done.get() != null);
        assertEquals(saved.getPath(), done.get());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved.toPath()));
    }
}
