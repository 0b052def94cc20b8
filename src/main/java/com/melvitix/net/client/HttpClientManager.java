/*
 * Wraps one shared OkHttp client: getInstance builds it once, with one-minute timeouts, an
 * in-memory cookie store and an interceptor that copies the JSESSIONID into sessionCookie.
 * enqueueRequest reads the body as text or parses it with Gson into the callback's resolved type,
 * and posts the outcome to the main thread through mainHandler. enqueueStream clones the client to
 * add progress reporting and hands over the raw stream. configureSsl can swap in a socket factory
 * whose trust manager checks the system store first, then the imported certificates, recording
 * each accepted certificate and its SHA-1 fingerprint.
 */
package com.melvitix.net.client;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.melvitix.net.callback.ResultCallback;
import com.melvitix.net.callback.StreamCallback;
import com.melvitix.net.progress.ProgressResponseBody;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * @Description 网络服务封装类
 */

public class HttpClientManager {
    /**
     * Volatile, so that the unlocked first check in getInstance sees a fully constructed manager.
     */
    private static volatile HttpClientManager instance;
    /**
     * Every distinct certificate from server chains that checkServerTrusted accepted; entries are
     * only ever added.
     */
    private List<X509Certificate> certificates = new ArrayList<>();
    /**
     * Upper-case SHA-1 hex fingerprints of those certificates, without duplicates.
     */
    private List<String> certificateHashes = new ArrayList<>();
    private long timeoutMinutes;
    private OkHttpClient client;
    private Handler mainHandler;
    private Gson gson;
    private CookieManager cookieManager;
    /**
     * Overwritten by the interceptor on each response that carries Set-Cookie headers; responses
     * without them leave the previous value.
     */
    public static String sessionCookie = "";
    /**
     * Read by buildKeyManagers: only the exact value PKCS12 selects a PKCS12 store, so this
     * default and any other value load a BKS store.
     */
    public static String keyStoreType = "bkc";

    private HttpClientManager() {
        timeoutMinutes = 1;
        // A null store makes CookieManager use its default in-memory store, and cookies are
        // accepted only from the host that set them.
        this.cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        this.client = new OkHttpClient();
        this.client.setCookieHandler(this.cookieManager);
        this.client.setConnectTimeout(timeoutMinutes, TimeUnit.MINUTES);
        this.client.setReadTimeout(timeoutMinutes, TimeUnit.MINUTES);
        this.client.setWriteTimeout(timeoutMinutes, TimeUnit.MINUTES);
        // 从 Set-Cookie 响应头中提取 JSESSIONID 作为会话 Cookie
        this.client.interceptors().add(new Interceptor() {
            public Response intercept(Chain chain) throws IOException {
                // The chain runs first so that the Set-Cookie headers of the actual response can
                // be read.
                Response response = chain.proceed(chain.request());
                List<String> headers = response.headers("Set-Cookie");
                StringBuilder sb = new StringBuilder();
                if (headers == null || headers.size() <= 0) {
                    return response;
                }
                Iterator<String> iterator = headers.iterator();

                while (iterator.hasNext()) {
                    String cookie = iterator.next();
                    // Keeps the text before the first semicolon, so JSESSIONID=abc; Path=/
                    // contributes JSESSIONID=abc; a matching header whose first semicolon is not
                    // after position 0 contributes no text.
                    if (cookie.contains("JSESSIONID") && cookie.indexOf(";") > 0) {
                        sb.append(cookie.subSequence(0, cookie.indexOf(";")));
                    }

                    // The separator is appended for every Set-Cookie header, including those that
                    // contributed no text.
                    sb.append(";");
                }

                // Only the final separator is removed: headers JSESSIONID=abc; Path=/ and lang=en;
                // Path=/ build JSESSIONID=abc;; and end as JSESSIONID=abc;.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }

                sessionCookie = sb.toString();
                Log.d("OkHttpClientManager", "--------cookie: <redacted>");
                return response;
            }
        });
        // Bound to the main looper, so runnables posted by deliverResult and deliverError run on
        // the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // API 23 and above get a Gson that skips final, transient and static fields; older
        // versions use the default one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Plain Gson already skips transient and static fields, so the real difference on
            // these versions is that final fields are neither read nor written.
            this.gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        } else {
            this.gson = new Gson();
        }

    }

    /**
     * The lock is taken only while instance is still null, and the second check inside it stops
     * two racing threads from each building a manager.
     */
    public static HttpClientManager getInstance() {
        if (instance == null) {
            synchronized (HttpClientManager.class) {
                if (instance == null) {
                    instance = new HttpClientManager();
                }
            }
        }

        return instance;
    }

    public Handler getHandler() {
        return this.mainHandler;
    }

    /**
     * onStart runs synchronously on the calling thread before the call is queued; every later
     * callback is posted to the main thread. The callback is used raw, so the parsed object
     * reaches onResponse without a compile-time type check.
     */
    public void enqueueRequest(final Request request, ResultCallback callback) {
        final ResultCallback captured = callback == null ? ResultCallback.EMPTY_CALLBACK : callback;
        captured.onStart(request);
        this.client.newCall(request).enqueue(new Callback() {
            public void onFailure(Request failedRequest, IOException e) {
                HttpClientManager.this.deliverError(failedRequest, e, captured);
            }

            public void onResponse(Response response) {
                Log.d("OkHttpClientManager", "executeAsyn--ResponseCode:" + response.code());
                // Any 4xx or 5xx status becomes an error whose message is the response body text,
                // and a failure reading that body is reported instead; other codes, 3xx included,
                // go on to parsing.
                if (response.code() >= 400 && response.code() <= 599) {
                    try {
                        HttpClientManager.this.deliverError(request, new RuntimeException(response.body().string()), captured);
                    } catch (IOException e) {
                        HttpClientManager.this.deliverError(request, e, captured);
                    }
                    return;
                }

                try {
                    String content = response.body().string();
                    Log.d("OkHttpClientManager", "executeAsyn--Response.body:" + content);
                    // Identity comparison works because resolveType canonicalizes a plain
                    // non-array class to itself, so ResultCallback<String> yields String.class
                    // exactly.
                    if (captured.responseType == String.class) {
                        HttpClientManager.this.deliverResult(content, captured);
                    } else {
                        // Any other type, for example a List<User> captured by an anonymous
                        // subclass, is parsed from JSON; a malformed body raises
                        // JsonParseException, which is caught below.
                        HttpClientManager.this.deliverResult(HttpClientManager.this.gson.fromJson(content, captured.responseType), captured);
                    }
                } catch (IOException e) {
                    HttpClientManager.this.deliverError(response.request(), e, captured);
                } catch (JsonParseException exception) {
                    HttpClientManager.this.deliverError(response.request(), exception, captured);
                }

            }
        });
    }

    /**
     * Every status code, 4xx and 5xx included, reaches onResponse; only errors go through the main
     * thread, while onResponse and onFinish run on OkHttp's worker thread.
     */
    public void enqueueStream(final Request request, StreamCallback callback) {
        final StreamCallback captured = callback == null ? StreamCallback.NO_OP : callback;
        captured.onStart(request);
        // The progress interceptor goes onto the client returned by clone, not onto
        // this.client's own list.
        final Call call = this.createStreamClient(this.client, captured).newCall(request);
        call.enqueue(new Callback() {
            public void onFailure(Request failedRequest, IOException e) {
                // A call cancelled by its tag reports nothing.
                if (!call.isCanceled()) {
                    HttpClientManager.this.deliverError(failedRequest, e, captured);
                }
            }

            public void onResponse(Response response) {
                Log.d("OkHttpClientManager", "executeAsyn--ResponseCode:" + response.code());

                try {
                    // Once the call is cancelled, reads fail, also of what is already buffered.
                    InputStream inputStream = new FilterInputStream(response.body().byteStream()) {
                        public int read() throws IOException {
                            if (call.isCanceled()) throw new IOException("Canceled");
                            return super.read();
                        }

                        public int read(byte[] buffer, int offset, int length) throws IOException {
                            if (call.isCanceled()) throw new IOException("Canceled");
                            return super.read(buffer, offset, length);
                        }
                    };
                    // onFinish follows on the same thread as soon as onResponse returns; an
                    // exception thrown by either is caught below and posted as onError followed by
                    // onFinish.
                    captured.onResponse(inputStream);
                    captured.onFinish();
                } catch (Exception e) {
                    HttpClientManager.this.deliverError(request, e, captured);
                }

            }
        });
    }

    /**
     * As a network interceptor it runs for each network response, redirect hops included, and
     * replaces the body with a ProgressResponseBody that is given the callback.
     */
    public OkHttpClient createStreamClient(OkHttpClient client, final StreamCallback callback) {
        OkHttpClient newClient = client.clone();
        newClient.networkInterceptors().add(new Interceptor() {
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                return response.newBuilder().body(new ProgressResponseBody(response.body(), callback)).build();
            }
        });
        return newClient;
    }

    /**
     * Posts onError and then onFinish in one runnable on the main thread; a null callback gets
     * nothing.
     */
    public void deliverError(final Request request, final Exception e, final ResultCallback callback) {
        if (callback != null) {
            this.mainHandler.post(new Runnable() {
                public void run() {
                    callback.onError(request, e);
                    callback.onFinish();
                }
            });
        }

    }

    /**
     * Same as the ResultCallback overload; the stream path routes all of its failures here, so its
     * onError runs on the main thread.
     */
    public void deliverError(final Request request, final Exception e, final StreamCallback callback) {
        if (callback != null) {
            this.mainHandler.post(new Runnable() {
                public void run() {
                    callback.onError(request, e);
                    callback.onFinish();
                }
            });
        }

    }

    /**
     * onResponse and onFinish share one runnable, so onFinish runs on the main thread right after
     * onResponse.
     */
    public void deliverResult(final Object result, final ResultCallback callback) {
        if (callback != null) {
            this.mainHandler.post(new Runnable() {
                public void run() {
                    callback.onResponse(result);
                    callback.onFinish();
                }
            });
        }

    }

    /**
     * Cancels calls whose request carries this tag through the client's dispatcher; for stream
     * calls, enqueueStream checks isCanceled to silence the failure and to fail further reads.
     */
    public void cancelTag(Object tag) {
        this.client.cancel(tag);
    }

    /**
     * Returns trust managers for a key store that holds only the given certificates, or null when
     * none are passed or any step fails; configureSsl treats null as no imported certificates.
     */
    private TrustManager[] buildTrustManagers(InputStream... certificates) {
        TrustManager[] trustManagers = null;
        if (certificates != null && certificates.length > 0) {
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty store, so only the certificates added below
                // are trusted by the resulting managers.
                keyStore.load(null);
                int index = 0;

                for (InputStream certificate : certificates) {
                    // Aliases are the positions 0, 1, 2 and so on; each stream is parsed as one
                    // X.509 certificate and closed once it has been parsed.
                    keyStore.setCertificateEntry(Integer.toString(index++), certificateFactory.generateCertificate(certificate));
                    if (certificate != null) {
                        try {
                            certificate.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
                trustManagers = trustManagerFactory.getTrustManagers();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return trustManagers;
    }

    /**
     * Returns client-certificate key managers, or null when any argument is null or loading fails;
     * password opens the store and keypassword unlocks its private keys.
     */
    private KeyManager[] buildKeyManagers(InputStream inputStream, String password, String keypassword) {
        KeyManager[] keyManagers = null;
        if (inputStream != null && password != null && keypassword != null) {
            try {
                KeyStore keyStore;
                if ("PKCS12".equals(keyStoreType)) {
                    keyStore = KeyStore.getInstance("PKCS12");
                } else {
                    keyStore = KeyStore.getInstance("BKS");
                }

                keyStore.load(inputStream, password.toCharArray());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(keyStore, keypassword.toCharArray());
                keyManagers = keyManagerFactory.getKeyManagers();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return keyManagers;
    }

    /**
     * Replaces the client's socket factory, so only calls created afterwards, stream clones
     * included, use it; if an exception is caught, the existing factory stays in place.
     */
    public void configureSsl(InputStream[] certificates, InputStream inputStream, String password, String keypassword) {
        SSLContext sslContext;
        try {
            TrustManager[] trustManagers = this.buildTrustManagers(certificates);
            KeyManager[] keyManagers = this.buildKeyManagers(inputStream, password, keypassword);
            // API 20 and below request a TLS context and newer versions an SSL one; keyManagers
            // may be null, which init accepts.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                sslContext = SSLContext.getInstance("TLS");
                if (trustManagers != null) {
                    // chooseTrustManager can still return null here, and then the wrapper has no
                    // fallback and only the system store decides.
                    sslContext.init(keyManagers, new TrustManager[]{new HttpClientManager.CertificateTrustManager(this.chooseTrustManager(trustManagers))}, new SecureRandom());
                } else {
                    sslContext.init(keyManagers, new TrustManager[]{new HttpClientManager.CertificateTrustManager()}, new SecureRandom());
                }
            } else {
                sslContext = SSLContext.getInstance("SSL");
                if (trustManagers != null) {
                    sslContext.init(keyManagers, new TrustManager[]{new HttpClientManager.CertificateTrustManager(this.chooseTrustManager(trustManagers))}, new SecureRandom());
                } else {
                    sslContext.init(keyManagers, new TrustManager[]{new HttpClientManager.CertificateTrustManager()}, new SecureRandom());
                }

                String[] protocols = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
                sslContext.createSSLEngine().setEnabledProtocols(protocols);
            }

            SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            this.client.setSslSocketFactory(socketFactory);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the first X509TrustManager in the array; when the array is null or holds none, it
     * logs the case and returns null.
     */
    private X509TrustManager chooseTrustManager(TrustManager[] trustManagers) {
        if (trustManagers != null) {
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }

            Log.e("OkHttpClientManager", "chooseTrustManager--证书格式不正确，不属于X509TrustManager。");
        } else {
            Log.e("OkHttpClientManager", "chooseTrustManager--trustManagers为空，未导入信任证书列表！");
        }

        return null;
    }

    /**
     * Builds upper-case hex, two characters per byte, so the bytes 0x0A and 0xFF give 0AFF; an
     * empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        String result = "";

        for (int i = 0; i < bytes.length; ++i) {
            result = result + byteToHex(bytes[i]);
        }

        return result;
    }

    private static String byteToHex(byte num) {
        char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        // The byte is widened with sign extension, so for 0xFF (-1) the shift gives 0x0FFFFFFF;
        // masking with 15 keeps the low four bits, giving index 15 and the digit F.
        char[] temp = new char[]{hexDigits[num >>> 4 & 15], hexDigits[num & 15]};
        return new String(temp);
    }

    /**
     * 先用系统证书校验服务端证书，失败时再用导入的证书校验，并记录证书及其 SHA-1 指纹
     */
    private class CertificateTrustManager implements X509TrustManager {
        /**
         * Fallback built from the imported certificates; null when none were imported or none
         * yielded an X509 manager.
         */
        private X509TrustManager customTrustManager;
        /**
         * Taken from the platform's default trust store in the constructor.
         */
        private X509TrustManager systemTrustManager;

        public CertificateTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
            this(null);
        }

        public CertificateTrustManager(X509TrustManager customTrustManager) throws KeyStoreException, NoSuchAlgorithmException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initializing with a null KeyStore makes the factory use the system's default trusted
            // certificates.
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            this.systemTrustManager = HttpClientManager.this.chooseTrustManager(trustManagers);
            this.customTrustManager = customTrustManager;
        }

        public void checkClientTrusted(X509Certificate[] certificates, String authType) {
        }

        /**
         * A chain is accepted if the system manager accepts it or, failing that, the
         * imported-certificate manager does; with no fallback the system error is rethrown, and a
         * missing system manager counts as a system rejection.
         */
        public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
            try {
                if (this.systemTrustManager == null) {
                    throw new CertificateException("No system trust manager");
                }
                this.systemTrustManager.checkServerTrusted(certificates, authType);
            } catch (CertificateException e) {
                if (this.customTrustManager == null) {
                    throw e;
                }
                this.customTrustManager.checkServerTrusted(certificates, authType);
            }

            // Recording happens only after acceptance, because a rejected chain throws before
            // reaching this loop.
            for (int i = 0; i < certificates.length; ++i) {
                if (!HttpClientManager.this.certificates.contains(certificates[i])) {
                    HttpClientManager.this.certificates.add(certificates[i]);
                }

                X509Certificate certificate = certificates[i];

                try {
                    // MessageDigest names are case-insensitive, so sha1 selects SHA-1; if it is
                    // unavailable, the certificate is still recorded but gets no fingerprint.
                    MessageDigest digest = MessageDigest.getInstance("sha1");
                    byte[] hashBytes = digest.digest(certificate.getEncoded());
                    String certhash = HttpClientManager.bytesToHex(hashBytes);
                    // bytesToHex already emits upper case, so toUpperCase leaves the value
                    // unchanged and the duplicate check compares like with like.
                    if (!HttpClientManager.this.certificateHashes.contains(certhash.toUpperCase())) {
                        HttpClientManager.this.certificateHashes.add(certhash.toUpperCase());
                    }
                } catch (NoSuchAlgorithmException ignored) {
                }
            }

        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
