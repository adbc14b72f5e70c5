/*
 * Plain settings holder read through AppSDK.getInstance().getAppSDKConfig(). The network layer
 * reads env and BaseUrl from it each time it builds a request url. Request objects copy fields
 * such as GameID when they are constructed.
 */
package com.lanbero.gamesdk.common.config;

/**
 * The game's settings for the SDK, given to AppSDK.init. A few fields are filled in by the SDK.
 */
public class AppSDKConfig {
    /** 0 production, 1 test, any other value dev. */
    public int env;
    /**
     * Copied into AdConfigApi's gameId when that object is built, so a later change reaches only
     * apis built afterwards.
     */
    public String GameID;
    public String Channel;
    public String GameOriginChannel;
    public String GameVersion;
    public String GameTp;
    public String SdkVersion;
    public String ClientVersion;
    public String AppLogKey;
    public String SwitchesParams;
    public String OAID;
    public String OAID_MIIT;
    public String AndroidID;
    public String ipV6;
    public String activeLoginMatchId;
    public String TapTapClientID;
    public String TapTapClientToken;
    public String TapTapAPPID;
    public String TTAppId;
    public boolean isEnabledLogcat;
    public boolean AccountStateCanToken;
    /**
     * When set (e.g. "http://127.0.0.1:8080"), every SDK request goes to this base URL instead of
     * the host that its descriptor names; the path stays.
     */
    public String BaseUrl;
}
