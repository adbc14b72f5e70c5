/*
 * Describes a request for app notices that captures a type, three free parameters, the current
 * activity's package name and the configured game ID when built, and is sent to
 * RequestServerManager's platform server rather than its host server.
 */
package com.lanbero.gamesdk.common.request.api;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.request.RequestServerManager;

/**
 * 获取应用公告信息
 */
public class NoticeInfoApi implements IRequestServer, IRequestApi
{

    private int tp;
    private String p1;
    private String p2;
    private String p3;
    private String clientId;
    private String gameId;

    public NoticeInfoApi(int type, String param1, String param2, String param3)
    {
        this.tp = type;
        this.p1 = param1;
        this.p2 = param2;
        this.p3 = param3;
        // AppSDK must already hold an activity context and its config when this is constructed,
        // since both are read here and not when the request is sent.
        clientId = AppSDK.getInstance().actContext.getPackageName();
        gameId = AppSDK.getInstance().getAppSDKConfig().GameID;
    }

    @Override
    public String getApi()
    {
        return "/capi/v1/notice/app";
    }

    @Override
    public String getHost()
    {
        return RequestServerManager.getInstance().getPlatformServer().getHost();
    }
}
