package com.melvitix.net;

import android.content.Context;

import com.melvitix.net.callback.ResultCallback;
import com.melvitix.net.callback.StreamCallback;
import com.melvitix.net.client.HttpClientManager;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 应用的网络入口：JSON 提交、文件下载与按 tag 取消，交给 HttpClientManager 执行
 */
public class HttpClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static HttpClient instance;
    private HttpClientManager manager;

    private HttpClient() {
        manager = HttpClientManager.getInstance();
    }

    /**
     * The client needs no context; the argument is taken for the callers' convenience.
     */
    public static HttpClient getInstance(Context context) {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * POSTs the JSON text as the body (application/json; charset utf-8).
     */
    public void post(String url, Object tag, String json, ResultCallback callback) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).tag(tag).build();
        manager.enqueueRequest(request, callback);
    }

    /**
     * GETs url, with params (may be null) added as the query string, and hands the body stream
     * to the callback.
     */
    public void request(String url, Object tag, Map<String, String> params, StreamCallback callback) {
        StringBuilder sb = new StringBuilder(url);
        if (params != null) {
            char separator = url.indexOf('?') < 0 ? '?' : '&';
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    sb.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    separator = '&';
                }
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        manager.enqueueStream(new Request.Builder().url(sb.toString()).tag(tag).build(), callback);
    }

    /**
     * Cancels the calls that carry this tag.
     */
    public void cancel(Object tag) {
        manager.cancelTag(tag);
    }
}
