/*
 * Static hub of the network layer. The post, get and download factories return fresh builder
 * objects, and getClient gives all of them the same OkHttpClient, so connections and threads are
 * shared. getUrl rewrites each final url against the configured BaseUrl. Request classes use
 * runOnMain to move listener calls off OkHttp's threads.
 */
package com.lanbero.gamesdk.common.network;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.config.AppSDKConfig;
import com.lanbero.gamesdk.common.network.request.DownloadRequest;
import com.lanbero.gamesdk.common.network.request.GetRequest;
import com.lanbero.gamesdk.common.network.request.PostRequest;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Entry point of the network layer. Every request goes through one shared OkHttpClient, and
 * listeners are called on the main thread. The activity argument is not kept.
 */
public final class EasyHttp {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static PostRequest post(Activity activity) {
        return new PostRequest();
    }

    public static GetRequest get(Activity activity) {
        return new GetRequest();
    }

    public static DownloadRequest download(Activity activity) {
        return new DownloadRequest();
    }

    public static OkHttpClient getClient() {
        return CLIENT;
    }

    /**
     * With AppSDKConfig.BaseUrl set, the url's scheme, host and port are replaced by the BaseUrl's;
     * path and query stay. Otherwise the url is returned as given.
     */
    public static String getUrl(String url) {
        // Read on every call, so changing BaseUrl at runtime affects the next request without
        // rebuilding anything.
        AppSDKConfig config = AppSDK.getInstance().getAppSDKConfig();
        if (config == null || TextUtils.isEmpty(config.BaseUrl))
            return url;
        HttpUrl base = HttpUrl.get(config.BaseUrl);
        return HttpUrl.get(url).newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build().toString();
    }

    public static void runOnMain(Runnable runnable) {
        // Runnables posted to the main looper run in the order they were posted, which keeps each
        // onStart ahead of the results posted after it.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
