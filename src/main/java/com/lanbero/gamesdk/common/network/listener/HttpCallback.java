/*
 * Delegating listener that forwards each callback unchanged. HttpRequest.getResultType unwraps it
 * through getListener, so the body is parsed into the inner listener's declared type rather than
 * this class's erased T.
 */
package com.lanbero.gamesdk.common.network.listener;

import okhttp3.Call;

/**
 * Passes every call on to the wrapped listener. The response is parsed into the wrapped
 * listener's type.
 */
public class HttpCallback<T> implements OnHttpListener<T> {
    private final OnHttpListener<T> mListener;

    public HttpCallback(OnHttpListener<T> listener) {
        mListener = listener;
    }

    public OnHttpListener<T> getListener() {
        return mListener;
    }

    @Override
    public void onStart(Call call) {
        mListener.onStart(call);
    }

    @Override
    public void onSucceed(T result) {
        mListener.onSucceed(result);
    }

    @Override
    public void onFail(Exception e) {
        mListener.onFail(e);
    }

    @Override
    public void onEnd(Call call) {
        mListener.onEnd(call);
    }
}
