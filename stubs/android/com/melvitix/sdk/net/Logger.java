// Stand-in for the HTTP SDK's logger (com.melvitix.sdk.net.Logger), writing through android.util.Log.
package com.melvitix.sdk.net;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
