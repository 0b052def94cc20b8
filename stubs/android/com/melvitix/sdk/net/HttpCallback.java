// Stand-in for the HTTP SDK's asynchronous call callback (com.melvitix.sdk.net.HttpCallback).
package com.melvitix.sdk.net;

import java.io.IOException;

/**
 * 在 HttpClient 的工作线程上回调；被 HttpClient.tag(Object) 取消的请求不再回调。
 */
public interface HttpCallback {
    void onFailure(RequestError request, IOException e);

    void onResponse(Response response);
}
