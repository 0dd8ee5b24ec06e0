/*
 * Checks, without a device, the rules that MediaCdnSpool.completeImage, Verification105Policy and
 * CustomerLogQueue keep. The spool tests feed hand-built ResponseBody objects whose declared
 * length can differ from the bytes they really hold. Each spool call gets a fresh temporary
 * folder, so any file left behind can be counted. The queue test drives a single CustomerLogQueue
 * directory through several owners and checks both the lines it returns and the files it leaves on
 * disk.
 */
package com.chat.base.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.chat.base.customer.CustomerLogQueue;
import com.chat.base.utils.Verification105Policy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/** The checks image spooling and the diagnostics queues rest on. */
public class DiagnosticsAndMediaRulesTest {
    /**
     * Twelve bytes the spool accepts as a whole image; the tests reuse them as the good body and,
     * with a false declared length, as a truncated one.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A body of data that declares length as its size. */
    private static ResponseBody body(byte[] data, long length) {
        // The body has no media type, and each source() call builds a new Buffer over the same
        // bytes.
        return new ResponseBody() {
            @Override
            public MediaType contentType() {
                return null;
            }

            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public BufferedSource source() {
                return new Buffer().write(data);
            }
        };
    }

    /**
     * Passes only if completeImage throws an IOException whose message is exactly reason and the
     * folder is empty afterwards, so a refused body must not leave a spool file behind.
     */
    private void refused(ResponseBody body, String reason) throws IOException {
        File dir = folder.newFolder();
        try {
            MediaCdnSpool.completeImage(body, dir).close();
            fail("accepted: " + reason);
        } catch (IOException e) {
            assertEquals(reason, e.getMessage());
        }
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    public void spoolKeepsAWholeImageUntilClosed() throws IOException {
        File dir = folder.newFolder();
        // The returned stream reads from a spool file in dir: the one file exists while the stream
        // is open and is gone once it is closed.
        InputStream in = MediaCdnSpool.completeImage(body(PNG, PNG.length), dir);
        assertEquals(1, dir.listFiles().length);
        assertArrayEquals(PNG, in.readAllBytes());
        in.close();
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    public void spoolRefusesOversizedTruncatedAndNonImageBodies() throws IOException {
        // A declared length one byte over MAX_IMAGE_BYTES is refused for size, although only
        // twelve bytes are actually present.
        refused(body(PNG, MediaCdnSpool.MAX_IMAGE_BYTES + 1), "media image size exceeds limit");
        // Declaring 22 bytes but supplying 12 counts as incomplete, and so does an empty body of
        // unknown length (-1).
        refused(body(PNG, PNG.length + 10), "incomplete media image body");
        refused(body(new byte[0], -1), "incomplete media image body");
        // A non-empty text body of unknown length is refused on format, not completeness.
        refused(body("<html>error</html>".getBytes(), -1), "media image format rejected");
    }

    @Test
    public void verification105Policy() {
        assertTrue(Verification105Policy.matches("登录验证失败：105，请重试"));
        assertTrue(Verification105Policy.matches("验证失败 - 105"));
        // The 105 must stand alone: a trailing digit (1050) breaks the match, and so does a text
        // padded with 160 extra characters.
        assertFalse(Verification105Policy.matches("验证失败：1050"));
        assertFalse(Verification105Policy.matches("验证失败105" + "x".repeat(160)));
        // acceptsAck takes two status codes: 201 with 200 is accepted, while a 500 in either place
        // is refused.
        assertTrue(Verification105Policy.acceptsAck(201, 200));
        assertFalse(Verification105Policy.acceptsAck(200, 500));
        assertFalse(Verification105Policy.acceptsAck(500, 200));
    }

    @Test
    public void customerQueueBatchesAndAcknowledgesPerOwner() throws IOException {
        File dir = folder.newFolder();
        CustomerLogQueue queue = new CustomerLogQueue(dir);
        // Twenty-five valid lines plus one containing a newline; the first batch holds 20, so a
        // batch is capped at 20 lines.
        for (int i = 0; i < 25; i++) queue.add("owner", "{\"n\":" + i + "}");
        queue.add("owner", "bad\nline");
        List<String> batch = queue.batch("owner");
        assertEquals(20, batch.size());
        // A line added between batch and acknowledge survives: only the batched lines are removed,
        // leaving 20 through 25 in order, and the line with a newline never comes back.
        queue.add("owner", "{\"n\":25}");
        queue.acknowledge("owner", batch);
        assertEquals(List.of("{\"n\":20}", "{\"n\":21}", "{\"n\":22}", "{\"n\":23}", "{\"n\":24}", "{\"n\":25}"),
                queue.batch("owner"));

        List<String> big = new ArrayList<>();
        // Twenty lines of roughly 1 KB each yield a batch of only 16, so batch size is capped by
        // bytes as well as by count.
        for (int i = 0; i < 20; i++) big.add("{\"x\":\"" + "y".repeat(1000) + i + "\"}");
        for (String line : big) queue.add("big", line);
        assertEquals(16, queue.batch("big").size());

        // After six owners have queued lines, the folder must hold exactly four .jsonl files.
        for (String owner : new String[]{"a", "b", "c", "d"}) queue.add(owner, "{}");
        assertEquals(4, dir.listFiles((d, name) -> name.endsWith(".jsonl")).length);
    }
}
