package com.lanbero.gamesdk.common.network.listener;

import com.alipay.internal.taptap.HttpCallbackHelper;

import okhttp3.Call;

/**
 * Called on the main thread: onStart, then onSucceed or onFail, then onEnd. The response body is
 * parsed with Gson into T.
 */
public interface OnHttpListener<T> {
    default void onStart(Call call) {
        HttpCallbackHelper.onStart(this, call);
    }

    void onSucceed(T result);

    void onFail(Exception e);

    default void onEnd(Call call) {
        HttpCallbackHelper.onEnd(this, call);
    }
}
