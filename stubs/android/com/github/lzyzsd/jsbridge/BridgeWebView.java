// Stand-in for JsBridge's BridgeWebView (com.github.lzyzsd.jsbridge), calling handlers that the page registers.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面一侧的约定：页面在全局对象 window.bridgeHandlers 上按名字登记处理函数，每个函数收到一个字符串参数，
 * 例如
 * <pre>
 * window.bridgeHandlers = {
 *     refreshChart: function (data) { var chart = JSON.parse(data); ... }
 * };
 * </pre>
 * callHandler(name, data, callback) 执行 bridgeHandlers[name](data)，data 原样作为 JS 字符串传入（null 传 ""）；
 * 页面没有登记该名字时什么也不做。页面加载完成（BridgeWebViewClient.onPageFinished）之前的调用先排队，
 * 加载完成后按调用顺序执行；开始加载新页面时重新排队。处理函数的返回值以 JSON 文本交给 callback（可为 null）。
 * 须在主线程调用。
 */
public class BridgeWebView extends WebView {
    private final List<Runnable> pendingCalls = new ArrayList<>();
    private boolean pageLoaded;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void callHandler(String name, String data, final ValueCallback<String> callback) {
        String handler = "bridgeHandlers[" + JSONObject.quote(name) + "]";
        final String script = "window.bridgeHandlers && " + handler + " ? " + handler + "("
                + JSONObject.quote(data) + ") : undefined";
        Runnable call = new Runnable() {
            public void run() {
                evaluateJavascript(script, callback);
            }
        };
        if (pageLoaded) {
            call.run();
        } else {
            pendingCalls.add(call);
        }
    }

    void onPageStarted() {
        pageLoaded = false;
    }

    void onPageLoaded() {
        pageLoaded = true;
        for (Runnable call : pendingCalls) {
            call.run();
        }
        pendingCalls.clear();
    }
}
