// Stand-in for the HTTP SDK's client (com.melvitix.sdk.net.HttpClient), over java.net.HttpURLConnection.
package com.melvitix.sdk.net;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * 请求在线程池中执行：先依次经过 interceptors()，再经过 networkInterceptors()，最后由 HttpURLConnection
 * 发出。newBuilder() 得到的副本与原客户端共用线程池和进行中的请求，所以 tag(Object) 也能取消副本发出的请求。
 */
public class HttpClient {
    // HttpURLConnection 没有写超时，写请求体时由这个定时器到时断开连接
    private static final Timer WRITE_WATCHDOG = new Timer("HttpClient-write-timeout", true);

    private final ExecutorService executor;
    private final List<Call> runningCalls;
    private final List<Interceptor> interceptors = new ArrayList<>();
    private final List<Interceptor> networkInterceptors = new ArrayList<>();
    private CookieHandler cookieHandler;
    private SSLSocketFactory sslSocketFactory;
    private long connectTimeoutMillis;
    private long readTimeoutMillis;
    private long writeTimeoutMillis;

    public HttpClient() {
        this(Executors.newCachedThreadPool(), new ArrayList<Call>());
    }

    private HttpClient(ExecutorService executor, List<Call> runningCalls) {
        this.executor = executor;
        this.runningCalls = runningCalls;
    }

    /**
     * 发请求前从中取 Cookie，收到响应后把响应头交给它保存。
     */
    public void setCookieHandler(CookieHandler cookieHandler) {
        this.cookieHandler = cookieHandler;
    }

    public void setConnectTimeout(long timeout, TimeUnit unit) {
        this.connectTimeoutMillis = unit.toMillis(timeout);
    }

    public void setReadTimeout(long timeout, TimeUnit unit) {
        this.readTimeoutMillis = unit.toMillis(timeout);
    }

    public void setWriteTimeout(long timeout, TimeUnit unit) {
        this.writeTimeoutMillis = unit.toMillis(timeout);
    }

    /**
     * 只用于 https 请求。
     */
    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public List<Interceptor> interceptors() {
        return interceptors;
    }

    public List<Interceptor> networkInterceptors() {
        return networkInterceptors;
    }

    /**
     * 复制当前设置，拦截器列表是副本自己的。
     */
    public HttpClient newBuilder() {
        HttpClient client = new HttpClient(executor, runningCalls);
        client.interceptors.addAll(interceptors);
        client.networkInterceptors.addAll(networkInterceptors);
        client.cookieHandler = cookieHandler;
        client.sslSocketFactory = sslSocketFactory;
        client.connectTimeoutMillis = connectTimeoutMillis;
        client.readTimeoutMillis = readTimeoutMillis;
        client.writeTimeoutMillis = writeTimeoutMillis;
        return client;
    }

    public Call newCall(RequestError request) {
        return new Call(request);
    }

    /**
     * 取消所有 tag 与之 equals 的未完成请求：断开连接，不再回调，已交出的响应体也读不出数据。
     */
    public void tag(Object tag) {
        synchronized (runningCalls) {
            for (Call call : runningCalls) {
                if (tag != null && tag.equals(call.request.tag())) {
                    call.cancel();
                }
            }
        }
    }

    public class Call {
        private final RequestError request;
        private volatile boolean canceled;
        private volatile HttpURLConnection connection;

        Call(RequestError request) {
            this.request = request;
        }

        /**
         * 在线程池中执行，回调也在该线程上；onResponse 返回之前请求仍可被取消，返回后连接即断开。
         */
        public void enqueue(final HttpCallback callback) {
            synchronized (runningCalls) {
                runningCalls.add(this);
            }
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        List<Interceptor> chain = new ArrayList<>(interceptors);
                        chain.addAll(networkInterceptors);
                        Response response = new RealChain(chain, 0, request).proceed(request);
                        if (!canceled) {
                            callback.onResponse(response);
                        }
                    } catch (IOException e) {
                        if (!canceled) {
                            callback.onFailure(request, e);
                        }
                    } finally {
                        synchronized (runningCalls) {
                            runningCalls.remove(Call.this);
                        }
                        HttpURLConnection conn = connection;
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            });
        }

        void cancel() {
            canceled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        private void throwIfCanceled() throws IOException {
            if (canceled) {
                throw new IOException("Canceled");
            }
        }

        private Response execute(RequestError request) throws IOException {
            final HttpURLConnection conn = (HttpURLConnection) new URL(request.url()).openConnection();
            connection = conn;
            throwIfCanceled();
            if (conn instanceof HttpsURLConnection && sslSocketFactory != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }
            conn.setConnectTimeout((int) connectTimeoutMillis);
            conn.setReadTimeout((int) readTimeoutMillis);
            conn.setRequestMethod(request.method());
            conn.setUseCaches(false);
            URI uri;
            try {
                uri = new URI(request.url());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            if (cookieHandler != null) {
                Map<String, List<String>> cookies = cookieHandler.get(uri, new HashMap<String, List<String>>());
                for (Map.Entry<String, List<String>> header : cookies.entrySet()) {
                    if (!header.getValue().isEmpty()) {
                        conn.setRequestProperty(header.getKey(), TextUtils.join("; ", header.getValue()));
                    }
                }
            }
            if (request.body() != null) {
                byte[] bytes = request.body().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setRequestProperty("Content-Type", RequestError.CONTENT_TYPE);
                conn.connect();
                TimerTask watchdog = null;
                if (writeTimeoutMillis > 0) {
                    watchdog = new TimerTask() {
                        public void run() {
                            conn.disconnect();
                        }
                    };
                    WRITE_WATCHDOG.schedule(watchdog, writeTimeoutMillis);
                }
                try {
                    OutputStream out = conn.getOutputStream();
                    out.write(bytes);
                    out.close();
                } finally {
                    if (watchdog != null) {
                        watchdog.cancel();
                    }
                }
            }
            int code = conn.getResponseCode();
            // 按收到的顺序逐个取响应头（getHeaderFields 在 JVM 上会把同名的值倒序）
            Map<String, List<String>> headers = new LinkedHashMap<>();
            for (int i = 0; conn.getHeaderField(i) != null; i++) {
                String key = conn.getHeaderFieldKey(i);
                if (key != null) {
                    if (!headers.containsKey(key)) {
                        headers.put(key, new ArrayList<String>());
                    }
                    headers.get(key).add(conn.getHeaderField(i));
                }
            }
            if (cookieHandler != null) {
                cookieHandler.put(uri, headers);
            }
            // 4xx/5xx 的响应体在 errorStream 中，可能没有
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                in = new ByteArrayInputStream(new byte[0]);
            }
            return new Response(request, code, headers, new ResponseBody(new CancelableStream(in), conn.getContentLength(), conn.getContentType()));
        }

        /**
         * 请求取消后读响应体即抛 IOException，连接里已缓冲的数据也不再交出。
         */
        private class CancelableStream extends FilterInputStream {
            CancelableStream(InputStream in) {
                super(in);
            }

            @Override
            public int read() throws IOException {
                throwIfCanceled();
                return super.read();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                throwIfCanceled();
                return super.read(buffer, offset, length);
            }
        }

        private class RealChain implements Interceptor.Chain {
            private final List<Interceptor> chain;
            private final int index;
            private final RequestError request;

            RealChain(List<Interceptor> chain, int index, RequestError request) {
                this.chain = chain;
                this.index = index;
                this.request = request;
            }

            public RequestError request() {
                return request;
            }

            public Response proceed(RequestError request) throws IOException {
                if (index < chain.size()) {
                    return chain.get(index).intercept(new RealChain(chain, index + 1, request));
                }
                return execute(request);
            }
        }
    }
}
