/*
 * Two public flags, both false until other code sets them.
 */
package com.lanbero.gamesdk.common.config;

public class SdkConfig {
    public boolean isWeChatInstalled;
    public boolean isOneKeyInited;
}
