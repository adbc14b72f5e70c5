/*
 * Builds a GET by adding each getParams entry as a query parameter to the already rewritten url;
 * HttpRequest supplies that url and does the sending.
 */
package com.lanbero.gamesdk.common.network.request;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Sends the api object's fields as query parameters.
 */
public final class GetRequest extends HttpRequest<GetRequest> {
    @Override
    protected Request createRequest(String url) throws Exception {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, Object> entry : getParams().entrySet())
            builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        return new Request.Builder().url(builder.build()).get().build();
    }
}
