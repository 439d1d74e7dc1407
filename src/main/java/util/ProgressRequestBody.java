/*
 * Wraps an OkHttp request body so that sending it reports progress. Type and length come from the
 * wrapped body. writeTo passes the bytes through a counting sink that calls the listener after
 * each chunk with bytes so far, the total and the file.
 */
package util;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * A request body that tells the listener the bytes written so far as it is sent.
 */
public class ProgressRequestBody extends RequestBody {

    private final RequestBody body;
    private final ProgressListener listener;
    private final File file;

    public ProgressRequestBody(RequestBody body, ProgressListener listener, File file) {
        this.body = body;
        this.listener = listener;
        this.file = file;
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
        // Taken from the wrapped body; OkHttp gives -1 when the length is unknown, and the
        // listener then sees a total of -1.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // Counted only after the real sink took the bytes, so a failed write is not
                // reported. For example, a 20000-byte body in chunks of 8192 reports 8192, 16384,
                // then 20000.
                super.write(source, byteCount);
                written += byteCount;
                if (listener != null) {
                    listener.onProgress(written, total, file);
                }
            }
        });
        body.writeTo(counting);
        // The body writes into this wrapping buffer; without the flush its last bytes would reach
        // neither the sink nor the listener.
        counting.flush();
    }
}
