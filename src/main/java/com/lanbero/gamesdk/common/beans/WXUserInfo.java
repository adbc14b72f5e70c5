/*
 * Read-only icon, name and encrypted user data. This class only returns the data and never
 * decrypts it.
 */
package com.lanbero.gamesdk.common.beans;

/**
 * The WeChat user of a sync answer.
 */
public class WXUserInfo {
    private String userIcon;
    private String userName;
    private String encryptUserData;

    public String getUserIcon() {
        return userIcon;
    }

    public String getUserName() {
        return userName;
    }

    public String getEncryptUserData() {
        return encryptUserData;
    }
}
