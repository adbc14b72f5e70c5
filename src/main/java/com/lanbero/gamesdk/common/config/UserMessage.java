/*
 * Getter and setter for one string; platformId is null until set, and nothing here checks its
 * value.
 */
package com.lanbero.gamesdk.common.config;

/**
 * The logged-in user's platform id.
 */
public class UserMessage {
    private String platformId;

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }
}
