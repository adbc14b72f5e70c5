package com.lanbero.gamesdk.common.beans;

/**
 * The logged-in user, cached as "userinfo".
 */
public class UserInfo {
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }
}
