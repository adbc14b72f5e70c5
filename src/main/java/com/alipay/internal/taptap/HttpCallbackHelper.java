package com.alipay.internal.taptap;

import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.network.listener.OnHttpListener;

import okhttp3.Call;

/**
 * Default onStart/onEnd of OnHttpListener: a log line with the request url.
 */
public final class HttpCallbackHelper {
    public static void onStart(OnHttpListener<?> listener, Call call) {
        Log.d("EasyHttp", "start " + (call != null ? call.request().url() : ""));
    }

    public static void onEnd(OnHttpListener<?> listener, Call call) {
        Log.d("EasyHttp", "end " + (call != null ? call.request().url() : ""));
    }
}
