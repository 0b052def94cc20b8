// Stand-in for the HTTP SDK's request object (com.melvitix.sdk.net.RequestError): URL, method, body and tag.
package com.melvitix.sdk.net;

/**
 * 一次 HTTP 请求。body 为 null 时不发送请求体（GET）；否则按 UTF-8 编码，
 * 以 Content-Type "application/json; charset=utf-8" 发送。tag 用于 HttpClient.tag(Object) 取消请求。
 */
public class RequestError {
    public static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private final String url;
    private final String method;
    private final String body;
    private final Object tag;

    public RequestError(String url, String method, String body, Object tag) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.tag = tag;
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    public String body() {
        return body;
    }

    public Object tag() {
        return tag;
    }
}
