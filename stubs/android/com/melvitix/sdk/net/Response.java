// Stand-in for the HTTP SDK's response (com.melvitix.sdk.net.Response).
package com.melvitix.sdk.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Response {
    private final RequestError request;
    private final int code;
    private final Map<String, List<String>> headers;
    private final ResponseBody body;

    public Response(RequestError request, int code, Map<String, List<String>> headers, ResponseBody body) {
        this.request = request;
        this.code = code;
        this.headers = headers;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public ResponseBody body() {
        return body;
    }

    public RequestError request() {
        return request;
    }

    /**
     * 该名字（不分大小写）的所有响应头取值；没有时为空列表。
     */
    public List<String> header(String name) {
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                values.addAll(entry.getValue());
            }
        }
        return values;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * 复制一个响应，只替换响应体。
     */
    public static class Builder {
        private final Response source;
        private ResponseBody body;

        Builder(Response source) {
            this.source = source;
            this.body = source.body;
        }

        public Builder body(ResponseBody body) {
            this.body = body;
            return this;
        }

        public Response build() {
            return new Response(source.request, source.code, source.headers, body);
        }
    }
}
