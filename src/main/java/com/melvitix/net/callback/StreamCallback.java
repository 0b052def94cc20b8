/*
 * Callback for streamed downloads: onStart runs on the caller's thread, onResponse and onFinish
 * run on the network thread with the body stream, and onError is posted to the main thread.
 */
package com.melvitix.net.callback;

import com.squareup.okhttp.Request;

import java.io.InputStream;

/**
 * 文件传输回调
 */
public abstract class StreamCallback {

    /**
     * Substituted when enqueueStream is given a null callback.
     */
    public static final StreamCallback NO_OP = new StreamCallback() {
        @Override
        public void onError(Request request, Exception e) {
        }

        @Override
        public void onResponse(InputStream inputStream) {
        }
    };

    public void onStart(Request request) {
    }

    public abstract void onError(Request request, Exception e);

    public abstract void onResponse(InputStream inputStream);

    public void onProgress(float progress, boolean done) {

    }

    public void onFinish() {

    }

}
