/*
 * Read-only id, token and timestamp of the user. There are no setters, so the fields are filled
 * only when the answer is deserialized.
 */
package com.lanbero.gamesdk.common.beans;

/**
 * The logged-in user, cached as "userinfo".
 */
public class UserInfo {
    private String uniqueId;
    private String token;
    private long timestamp;

    public String getUniqueId() {
        return uniqueId;
    }

    public String getToken() {
        return token;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
