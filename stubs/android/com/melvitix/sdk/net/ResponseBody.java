// Stand-in for the HTTP SDK's response body (com.melvitix.sdk.net.ResponseBody).
package com.melvitix.sdk.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 响应体只能读一次：string() 读完并关闭流，byteStream() 交出流由调用方读。
 */
public class ResponseBody {
    private final InputStream stream;
    private final long contentLength;
    private final String contentType;

    /**
     * contentLength 未知时为 -1。
     */
    public ResponseBody(InputStream stream, long contentLength, String contentType) {
        this.stream = stream;
        this.contentLength = contentLength;
        this.contentType = contentType;
    }

    public long contentLength() {
        return contentLength;
    }

    public String contentType() {
        return contentType;
    }

    public InputStream byteStream() {
        return stream;
    }

    /**
     * 按 Content-Type 中的 charset 解码，没有时按 UTF-8。
     */
    public String string() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = stream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            stream.close();
        }
        String charset = "UTF-8";
        if (contentType != null) {
            int index = contentType.toLowerCase().indexOf("charset=");
            if (index >= 0) {
                charset = contentType.substring(index + 8).split(";")[0].replace("\"", "").trim();
            }
        }
        return out.toString(charset);
    }
}
