/*
 * Tests the moment media helpers without Android: MomentMediaPreparation, which runs one
 * preparation on a worker executor and hands its result or error to a callback executor, and
 * MomentVideoUpload.prepare, which picks the compressed or the source video and checks its
 * readability, duration and size. Queues serve as both executors, so the test runs each step by
 * hand and can inspect the state between them.
 */
package com.chat.uikit.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/** The rules of preparing a moment's media: one preparation at a time, and which video file is uploaded. */
public class SocialMomentRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void onePreparationRunsAtATimeAndAClosedOneDeliversNothing() {
        ArrayDeque<Runnable> worker = new ArrayDeque<>();
        ArrayDeque<Runnable> callbacks = new ArrayDeque<>();
        // Work and callbacks only queue up here; nothing runs until the test polls and runs them.
        MomentMediaPreparation<String> preparation = new MomentMediaPreparation<>(worker::add, callbacks::add);
        List<Object> heard = new ArrayList<>();
        assertTrue(preparation.submit(() -> "a", heard::add, heard::add));
        // Refused because "a" is still pending.
        assertFalse(preparation.submit(() -> "b", heard::add, heard::add));
        worker.poll().run();
        // Still busy after the work ran: busy clears only once the callback delivering the result
        // has run.
        assertTrue(preparation.isBusy());
        callbacks.poll().run();
        assertEquals(List.of("a"), heard);
        assertFalse(preparation.isBusy());

        IllegalStateException broken = new IllegalStateException();
        // A thrown exception reaches the error consumer as the same object, and the preparation is
        // free again afterwards.
        assertTrue(preparation.submit(() -> { throw broken; }, heard::add, heard::add));
        worker.poll().run();
        callbacks.poll().run();
        assertEquals(List.of("a", broken), heard);

        assertTrue(preparation.submit(() -> { throw new AssertionError("prepared after close"); }, heard::add, heard::add));
        // Closed after submit but before the work runs: the work still runs, yet no callback is
        // queued and later submits are refused.
        preparation.close();
        worker.poll().run();
        assertTrue(callbacks.isEmpty());
        assertFalse(preparation.submit(() -> "c", heard::add, heard::add));
    }

    @Test
    public void aRefusedWorkerLeavesThePreparationFree() {
        MomentMediaPreparation<String> preparation = new MomentMediaPreparation<>(
                r -> { throw new RejectedExecutionException(); }, Runnable::run);
        assertFalse(preparation.submit(() -> "a", v -> { }, e -> { }));
        assertFalse(preparation.isBusy());
    }

    private File file(String name, int bytes) throws Exception {
        File f = folder.newFile(name);
        // Zero-filled bytes: only the length matters to the size checks.
        Files.write(f.toPath(), new byte[bytes]);
        return f;
    }

    @Test
    public void aSmallerCompressedVideoWinsElseTheSourceMustPassItsOwnChecks() throws Exception {
        File source = file("source.mp4", 100);
        File compressed = file("small.mp4", 50);
        Map<String, Long> durations = Map.of(source.getPath(), 30_000L, compressed.getPath(), 30_000L);
        // Durations come from this map by path; unknown paths read as 0.
        MomentVideoUpload.DurationReader read = p -> durations.getOrDefault(p, 0L);

        // The 50-byte compressed file beats the 100-byte source at equal duration, so it is chosen
        // when the flag is true; with the flag false the source is used.
        MomentVideoUpload.Result best = MomentVideoUpload.prepare(source.getPath(), compressed.getPath(), true, read);
        assertEquals(compressed.getPath(), best.path);
        assertTrue(best.compressed);
        MomentVideoUpload.Result failed = MomentVideoUpload.prepare(source.getPath(), compressed.getPath(), false, read);
        assertEquals(source.getPath(), failed.path);
        assertFalse(failed.compressed);
        // The same path for both means no separate compressed file, so compressed is false.
        MomentVideoUpload.Result samePath = MomentVideoUpload.prepare(source.getPath(), source.getPath(), true, read);
        assertFalse(samePath.compressed);

        assertEquals("视频文件无法读取，草稿已保留，请重新选择", MomentVideoUpload.prepare(null, compressed.getPath(), true, read).error);
        // 60_001 ms is just past the 60 s limit.
        MomentVideoUpload.Result tooLong = MomentVideoUpload.prepare(source.getPath(), "", false, p -> 60_001L);
        assertEquals("视频无法读取或超过 60 秒，草稿已保留，请重新选择", tooLong.error);

        File big = folder.newFile("big.mp4");
        try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
            // 104857601 is 100 × 1024 × 1024 + 1, one byte past the 100MB limit; setLength sizes
            // the file without writing its bytes.
            sparse.setLength(104857601L);
        }
        assertEquals("视频处理后仍超过 100MB，草稿已保留，请降低清晰度后重新选择",
                MomentVideoUpload.prepare(big.getPath(), "", false, p -> 1000L).error);
    }
}
