// Stand-in for the HTTP SDK's progress-reporting response body (com.melvitix.sdk.net.progress.ProgressResponseBody).
package com.melvitix.sdk.net.progress;

import com.melvitix.net.callback.StreamCallback;
import com.melvitix.sdk.net.ResponseBody;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 包装响应体，读取时回调 StreamCallback.onProgress(已读比例, 是否读完)。长度未知时读取中比例为 0，
 * 读到末尾时报告一次 (1, true)。
 */
public class ProgressResponseBody extends ResponseBody {

    public ProgressResponseBody(ResponseBody body, StreamCallback callback) {
        super(new ProgressInputStream(body.byteStream(), body.contentLength(), callback), body.contentLength(), body.contentType());
    }

    private static class ProgressInputStream extends FilterInputStream {
        private final long total;
        private final StreamCallback callback;
        private long bytesRead;
        private boolean done;

        ProgressInputStream(InputStream in, long total, StreamCallback callback) {
            super(in);
            this.total = total;
            this.callback = callback;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            report(b == -1 ? -1 : 1);
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = super.read(buffer, offset, length);
            report(count);
            return count;
        }

        private void report(int count) {
            if (done) {
                return;
            }
            if (count == -1) {
                done = true;
                callback.onProgress(1f, true);
            } else if (count > 0) {
                bytesRead += count;
                callback.onProgress(total > 0 ? (float) bytesRead / total : 0f, false);
            }
        }
    }
}
