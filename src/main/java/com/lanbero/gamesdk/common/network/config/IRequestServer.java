/*
 * Server side of a request url. HttpRequest casts the api object to this type, so every api class
 * implements both interfaces.
 */
package com.lanbero.gamesdk.common.network.config;

import com.lanbero.gamesdk.common.network.model.BodyType;

/**
 * The request url is getHost() + getPath() + the api's getApi().
 */
public interface IRequestServer {
    String getHost();

    /** No path between host and api. */
    default String getPath() {
        return "";
    }

    default BodyType getType() {
        return BodyType.JSON;
    }
}
