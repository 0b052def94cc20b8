/*
 * Wraps an OkHttp response body so that reading its source reports progress to a StreamCallback.
 * The type and length come straight from the wrapped body. Only the source is replaced: a counting
 * ForwardingSource is built on the first source() call and reused after that.
 */
package com.melvitix.net.progress;

import com.melvitix.net.callback.StreamCallback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 包装响应体，读取时回调 StreamCallback.onProgress(已读比例, 是否读完)。长度未知时读取中比例为 0，
 * 读到末尾时报告一次 (1, true)。
 */
public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody body;
    private final StreamCallback callback;
    /**
     * Cached by the first source() call; later calls return the same wrapper, so the byte count
     * and the done flag are kept for the whole body.
     */
    private BufferedSource source;

    public ProgressResponseBody(ResponseBody body, StreamCallback callback) {
        this.body = body;
        this.callback = callback;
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
    public BufferedSource source() throws IOException {
        if (source == null) {
            // The length is read once, when the wrapper is built, and every later progress ratio
            // is measured against it.
            final long total = body.contentLength();
            source = Okio.buffer(new ForwardingSource(body.source()) {
                private long bytesRead;
                private boolean done;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long count = super.read(sink, byteCount);
                    // Once end of stream has been reported, further reads (which keep returning
                    // -1) send no more callbacks.
                    if (!done) {
                        if (count == -1) {
                            done = true;
                            callback.onProgress(1f, true);
                        } else if (count > 0) {
                            bytesRead += count;
                            // For example, with total 2000 and 500 bytes read so far the ratio is
                            // 0.25. A read of 0 bytes sends nothing.
                            callback.onProgress(total > 0 ? (float) bytesRead / total : 0f, false);
                        }
                    }
                    return count;
                }
            });
        }
        return source;
    }
}
