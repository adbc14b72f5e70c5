package com.lanbero.gamesdk.common.beans;

/**
 * The account of the last login in this environment, cached as "sdk_last_info".
 */
public class EnvCombSdkInfo {
    private String uniqueId;
    private String loginTp;
    private String originalChannel;
    private String birthday;
    private boolean realName;
    private boolean isNewUser;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getLoginTp() {
        return loginTp;
    }

    public void setLoginTp(String loginTp) {
        this.loginTp = loginTp;
    }

    public String getOriginalChannel() {
        return originalChannel;
    }

    public void setOriginalChannel(String originalChannel) {
        this.originalChannel = originalChannel;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setRealName(boolean realName) {
        this.realName = realName;
    }

    public boolean getIsNewUser() {
        return isNewUser;
    }

    public void setIsNewUser(boolean isNewUser) {
        this.isNewUser = isNewUser;
    }
}
