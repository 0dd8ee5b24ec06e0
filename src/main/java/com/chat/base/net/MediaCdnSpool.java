/*
 * Spools an HTTP image body to a temporary file in the given cache directory, then returns a
 * stream over that file. completeImage enforces the size cap twice: first against the declared
 * length, then by counting bytes during the copy. It rejects empty bodies and bodies that come up
 * short, then checks the file's leading bytes with imageSignature before opening the returned
 * stream. The temporary file is deleted on every failure path; on success it lives until the
 * caller closes the returned stream.
 */
package com.chat.base.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;

/** Copies a size-bounded image body to a temporary file and exposes a stream that deletes it on close. */
public final class MediaCdnSpool {

    /**
     * The cap is 256 × 1024 × 1024 = 268,435,456 bytes. It is checked against the declared length
     * up front and against the running byte count during the copy.
     */
    public static final long MAX_IMAGE_BYTES = 256L * 1024L * 1024L;

    private MediaCdnSpool() {
    }

    /**
     * The caller must close the returned stream, because that close is what deletes the spooled
     * file.
     */
    public static InputStream completeImage(ResponseBody body, File cacheDir) throws IOException {
        // A declared length of -1 (unknown) passes this check, and the copy loop then enforces the
        // cap by counting bytes.
        if (body == null || body.contentLength() > MAX_IMAGE_BYTES) {
            throw new IOException("media image size exceeds limit");
        }
        // Fails only when the path is not a directory and cannot be created.
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("media image cache unavailable");
        }
        File file = File.createTempFile("image-", ".cache", cacheDir);
        // Stays false until the returned stream exists, so the finally block deletes the file on
        // every exception or rejection path.
        boolean committed = false;
        try {
            long copied = 0;
            try (InputStream source = body.byteStream(); FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = source.read(buffer)) != -1) {
                    copied += count;
                    // Checked before the write, so the file on disk never holds more than the cap.
                    if (copied > MAX_IMAGE_BYTES) {
                        throw new IOException("media image size exceeds limit");
                    }
                    output.write(buffer, 0, count);
                }
            }
            // Rejects an empty body, and a body whose byte count differs from a known declared
            // length. For example, a body declared as 1000 bytes with only 800 read is rejected.
            if (copied == 0 || (body.contentLength() >= 0 && copied != body.contentLength())) {
                throw new IOException("incomplete media image body");
            }
            // A single read of up to 32 bytes, which may return fewer. imageSignature only trusts
            // the first headerCount bytes.
            byte[] header = new byte[32];
            int headerCount;
            try (InputStream source = new FileInputStream(file)) {
                headerCount = source.read(header);
            }
            if (!imageSignature(header, headerCount)) {
                throw new IOException("media image format rejected");
            }
            // Closing this wrapper also deletes the file, and the delete sits in finally so it
            // runs even if closing throws.
            InputStream stream = new FilterInputStream(new FileInputStream(file)) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        file.delete();
                    }
                }
            };
            committed = true;
            return stream;
        } finally {
            if (!committed) {
                file.delete();
            }
        }
    }

    /**
     * Each rule checks count before reading bytes, because bytes past count are zero-filled array
     * slots rather than file content.
     */
    static boolean imageSignature(byte[] header, int count) {
        if (count >= 3 && (header[0] & 0xff) == 0xff && (header[1] & 0xff) == 0xd8
                && (header[2] & 0xff) == 0xff) {
            return true;
        }
        if (count >= 8 && (header[0] & 0xff) == 0x89 && header[1] == 0x50 && header[2] == 0x4e
                && header[3] == 0x47 && header[4] == 0x0d && header[5] == 0x0a
                && header[6] == 0x1a && header[7] == 0x0a) {
            return true;
        }
        if (count >= 6 && header[0] == 0x47 && header[1] == 0x49 && header[2] == 0x46
                && header[3] == 0x38 && (header[4] == 0x37 || header[4] == 0x39)
                && header[5] == 0x61) {
            return true;
        }
        if (count >= 2 && header[0] == 0x42 && header[1] == 0x4d) {
            return true;
        }
        if (count >= 4 && header[0] == 0x00 && header[1] == 0x00 && header[2] == 0x01 && header[3] == 0x00) {
            return true;
        }
        if (count >= 12 && header[0] == 0x52 && header[1] == 0x49 && header[2] == 0x46 && header[3] == 0x46
                && header[8] == 0x57 && header[9] == 0x45 && header[10] == 0x42 && header[11] == 0x50) {
            return true;
        }
        // Once bytes 4 to 7 match, bytes 8 to 11 are read as ASCII and the result rests only on
        // the brand list; no later rule is tried.
        if (count >= 12 && header[4] == 0x66 && header[5] == 0x74 && header[6] == 0x79 && header[7] == 0x70) {
            String brand = new String(header, 8, 4, StandardCharsets.US_ASCII);
            return brand.matches("heic|heix|hevc|hevx|mif1|msf1|avif|avis");
        }
        // Everything else is rejected, including a count of -1 or 0.
        return false;
    }
}
