/*
 * Wraps another request body and passes its type and length through unchanged. Only writeTo adds
 * work: it counts the bytes as OkHttp writes them and turns the count into a percentage. It posts
 * that percentage to WKProgressManager under the tag.
 */
package com.chat.base.net.ud;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a file's request body and reports, through WKProgressManager under the file's path, how
 * much of it has been written, 0 to 100.
 */
public class FileRequestBody extends RequestBody {
    private final RequestBody body;
    private final File file;
    private final String tag;

    public FileRequestBody(RequestBody body, File file, String tag) {
        this.body = body;
        this.file = file;
        this.tag = tag;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // When the wrapped length is unknown (-1) or 0, the file's own length stands in as the
        // total.
        long total = contentLength() > 0 ? contentLength() : file.length();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written;
            private int reported = -1;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                // A total of 0 or less reports 100 at once. Otherwise 2500 of 10000 bytes gives
                // 25, capped at 100. Only a changed percentage is posted.
                int progress = total <= 0 ? 100 : (int) Math.min(100, written * 100 / total);
                if (progress != reported) {
                    reported = progress;
                    WKProgressManager.Companion.getInstance().seekProgress(tag, progress);
                }
            }
        });
        body.writeTo(counting);
        // Flush pushes the buffer's last bytes, and the final percentage, into OkHttp's sink.
        // Closing would also close that sink, which OkHttp still owns.
        counting.flush();
    }
}
