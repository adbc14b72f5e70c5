/*
 * Shared send path for GET and POST. api() stores the request object, and request() builds the url
 * from it. The subclass's createRequest turns that url into an OkHttp Request, which is enqueued,
 * and the outcome goes to deliver. Responses are parsed with one shared Gson into the listener's
 * declared type, found by walking its class hierarchy. getParams turns the api object's fields
 * into the key-value map both subclasses send.
 */
package com.lanbero.gamesdk.common.network.request;

import com.google.gson.Gson;
import com.lanbero.gamesdk.common.network.EasyHttp;
import com.lanbero.gamesdk.common.network.annotation.HttpRename;
import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.network.listener.HttpCallback;
import com.lanbero.gamesdk.common.network.listener.OnHttpListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Common part of GetRequest and PostRequest. The api object must also be an IRequestServer: the
 * url is its getHost() + getPath() + getApi(). The call runs on OkHttp's threads; a non-2xx
 * status, an IO error or a parse error goes to onFail.
 */
@SuppressWarnings("unchecked")
public abstract class HttpRequest<T extends HttpRequest<?>> {
    /**
     * Gson instances are thread-safe, so one serves all requests and all OkHttp callback threads.
     */
    protected static final Gson GSON = new Gson();
    protected IRequestApi mApi;

    /**
     * Returns this cast to the subclass type, so chained calls keep the PostRequest or GetRequest
     * methods.
     */
    public T api(IRequestApi api) {
        mApi = api;
        return (T) this;
    }

    protected abstract Request createRequest(String url) throws Exception;

    public void request(final OnHttpListener<?> listener) {
        final Call call;
        try {
            // An api that is not an IRequestServer throws ClassCastException here; it lands in the
            // catch and reaches onFail.
            IRequestServer server = (IRequestServer) mApi;
            String url = EasyHttp.getUrl(server.getHost() + server.getPath() + mApi.getApi());
            call = EasyHttp.getClient().newCall(createRequest(url));
        } catch (Exception e) {
            // onStart still runs, with a null call, so this path also gives onStart, then onFail,
            // then onEnd.
            EasyHttp.runOnMain(() -> listener.onStart(null));
            deliver(listener, null, null, e);
            return;
        }
        // Posted before enqueue, so it is queued ahead of any result posted from OkHttp's thread.
        EasyHttp.runOnMain(() -> listener.onStart(call));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliver(listener, call, null, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                Object result = null;
                Exception error = null;
                // The body is closed on every path; body.string() reads it fully first.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code() + " " + c.request().url());
                    // A body that does not fit the type makes Gson throw, which goes to onFail. An
                    // empty body makes Gson return null, which reaches onSucceed as null.
                    result = GSON.fromJson(body.string(), getResultType(listener));
                } catch (Exception e) {
                    error = e;
                }
                deliver(listener, call, result, error);
            }
        });
    }

    /**
     * Raw OnHttpListener, so the parsed Object can go to onSucceed without a cast; onEnd runs in
     * the same runnable after either outcome.
     */
    private static void deliver(OnHttpListener listener, Call call, Object result, Exception error) {
        EasyHttp.runOnMain(() -> {
            if (error != null)
                listener.onFail(error);
            else
                listener.onSucceed(result);
            listener.onEnd(call);
        });
    }

    /**
     * The T of the listener's OnHttpListener<T>; for an HttpCallback, that of the wrapped listener.
     */
    private static Type getResultType(OnHttpListener<?> listener) {
        // Recursive, so nested HttpCallback wrappers are unwrapped down to the innermost listener.
        if (listener instanceof HttpCallback)
            return getResultType(((HttpCallback<?>) listener).getListener());
        // Only interfaces declared directly by the class or its superclasses are checked. A
        // listener that gets OnHttpListener only through another interface is not matched and
        // falls to Object.
        for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == OnHttpListener.class)
                    return ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        // With Object as the type, Gson yields maps, lists, strings, doubles or booleans.
        return Object.class;
    }

    /**
     * The api object's own non-static fields that are not null, under their HttpRename names.
     */
    protected Map<String, Object> getParams() throws IllegalAccessException {
        // LinkedHashMap keeps params in the order getDeclaredFields returned them.
        Map<String, Object> params = new LinkedHashMap<>();
        // Only fields declared on the api's own class are read; inherited fields are not sent.
        for (Field field : mApi.getClass().getDeclaredFields()) {
            // Skips static constants and synthetic fields such as an inner class's outer
            // reference.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic())
                continue;
            // Needed because api classes keep their fields private.
            field.setAccessible(true);
            Object value = field.get(mApi);
            if (value == null)
                continue;
            HttpRename rename = field.getAnnotation(HttpRename.class);
            params.put(rename != null ? rename.value() : field.getName(), value);
        }
        return params;
    }
}
