/*
 * The fields are protected so that EnvCombSdkInfo can add setters for the id, the login type and
 * the channel. AppSDK reads the unique id from the cached copy for the code-book request.
 */
package com.lanbero.gamesdk.common.beans;

/**
 * The SDK account of the logged-in user, cached as "sdk_info".
 */
public class CombSdkInfo {
    protected String uniqueId;
    protected String loginTp;
    protected String originalChannel;
    protected String birthday;
    protected boolean realName;
    protected boolean isNewUser;

    public String getUniqueId() {
        return uniqueId;
    }

    public String getLoginTp() {
        return loginTp;
    }

    public String getOriginalChannel() {
        return originalChannel;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public boolean isRealName() {
        return realName;
    }

    public void setRealName(boolean realName) {
        this.realName = realName;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    /**
     * Returns the same field as isNewUser().
     */
    public boolean getIsNewUser() {
        return isNewUser;
    }

    public void setIsNewUser(boolean isNewUser) {
        this.isNewUser = isNewUser;
    }
}
