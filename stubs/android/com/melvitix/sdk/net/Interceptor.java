// Stand-in for the HTTP SDK's interceptor (com.melvitix.sdk.net.Interceptor) and its Chain.
package com.melvitix.sdk.net;

import java.io.IOException;

public interface Interceptor {
    Response intercept(Chain chain) throws IOException;

    interface Chain {
        RequestError request();

        /**
         * 交给链上的下一个拦截器，最后一个之后发起网络请求。
         */
        Response proceed(RequestError request) throws IOException;
    }
}
