/*
 * Adds setters for the three fields the base class leaves read-only, writing the protected fields
 * directly.
 */
package com.lanbero.gamesdk.common.beans;

/**
 * The account of the last login in this environment, cached as "sdk_last_info": the same fields
 * as CombSdkInfo, all of them settable.
 */
public class EnvCombSdkInfo extends CombSdkInfo {
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setLoginTp(String loginTp) {
        this.loginTp = loginTp;
    }

    public void setOriginalChannel(String originalChannel) {
        this.originalChannel = originalChannel;
    }
}
