/*
 * Supplies the path part appended after the server's host and path to form the request url.
 */
package com.lanbero.gamesdk.common.network.config;

public interface IRequestApi {
    String getApi();
}
