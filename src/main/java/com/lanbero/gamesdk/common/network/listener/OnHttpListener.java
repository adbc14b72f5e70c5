/*
 * Callback contract driven by HttpRequest. T is read by reflection from the implementing class,
 * which must state it concretely or parsing falls back to Object.
 */
package com.lanbero.gamesdk.common.network.listener;

import com.lanbero.gamesdk.common.logs.Log;

import okhttp3.Call;

/**
 * Called on the main thread: onStart, then onSucceed or onFail, then onEnd. The response body is
 * parsed with Gson into T.
 */
public interface OnHttpListener<T> {
    /** A log line with the request url. */
    default void onStart(Call call) {
        // call is null when the request could not be built, so the url part is left empty.
        Log.d("EasyHttp", "start " + (call != null ? call.request().url() : ""));
    }

    void onSucceed(T result);

    void onFail(Exception e);

    default void onEnd(Call call) {
        Log.d("EasyHttp", "end " + (call != null ? call.request().url() : ""));
    }
}
