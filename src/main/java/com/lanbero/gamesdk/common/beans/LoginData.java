/*
 * Groups the user, the account and the last-login account. A getter returns null when the answer
 * lacked that part.
 */
package com.lanbero.gamesdk.common.beans;

/**
 * The data of a login answer.
 */
public class LoginData {
    private UserInfo combUser;
    private CombSdkInfo combSdkInfo;
    private EnvCombSdkInfo envCombSdkInfo;

    public UserInfo getCombUser() {
        return combUser;
    }

    public CombSdkInfo getCombSdkInfo() {
        return combSdkInfo;
    }

    public EnvCombSdkInfo getEnvCombSdkInfo() {
        return envCombSdkInfo;
    }
}
