/*
 * Only GET exists; DownloadRequest passes its name to OkHttp's Request.Builder.method.
 */
package com.lanbero.gamesdk.common.network.model;

public enum HttpMethod {
    GET
}
