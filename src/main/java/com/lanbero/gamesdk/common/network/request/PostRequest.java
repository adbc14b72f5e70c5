/*
 * createRequest chooses the POST body. An explicit body set by body() or json() wins. Otherwise
 * the api object's params are sent as a form or as a JSON object, depending on the server's
 * BodyType.
 */
package com.lanbero.gamesdk.common.network.request;

import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.network.model.BodyType;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends body() as plain text or json() as JSON. With neither, the api object's fields are sent as
 * a JSON object, or as a form when its getType() is FORM.
 */
public final class PostRequest extends HttpRequest<PostRequest> {
    private String mBody;
    /**
     * Non-null marks that an explicit body was set; a later body or json call replaces the earlier
     * one.
     */
    private String mBodyType;

    public PostRequest body(String text) {
        mBody = text;
        mBodyType = "text/plain; charset=utf-8";
        return this;
    }

    public PostRequest json(String json) {
        mBody = json;
        mBodyType = "application/json; charset=utf-8";
        return this;
    }

    /**
     * The map is serialized now, so later changes to it are not sent.
     */
    public PostRequest json(Map<?, ?> map) {
        return json(GSON.toJson(map));
    }

    @Override
    protected Request createRequest(String url) throws Exception {
        RequestBody body;
        if (mBodyType != null) {
            body = RequestBody.create(mBody, MediaType.get(mBodyType));
        } else if (((IRequestServer) mApi).getType() == BodyType.FORM) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> entry : getParams().entrySet())
                form.add(entry.getKey(), String.valueOf(entry.getValue()));
            body = form.build();
        } else {
            body = RequestBody.create(GSON.toJson(getParams()), MediaType.get("application/json; charset=utf-8"));
        }
        return new Request.Builder().url(url).post(body).build();
    }
}
