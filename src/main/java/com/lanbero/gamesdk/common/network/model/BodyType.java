/*
 * PostRequest uses JSON unless the server's getType() returns FORM.
 */
package com.lanbero.gamesdk.common.network.model;

/**
 * How a POST without an explicit body sends the api object's fields.
 */
public enum BodyType {
    JSON, FORM
}
