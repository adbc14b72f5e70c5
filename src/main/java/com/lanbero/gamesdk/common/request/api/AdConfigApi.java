/*
 * Request object for the ad configuration endpoint; its two private fields become the gameId and
 * adTp parameters, and its host comes from the main host server.
 */
package com.lanbero.gamesdk.common.request.api;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.network.annotation.HttpRename;
import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.request.RequestServerManager;

/**
 * 广告配置
 */
public class AdConfigApi implements IRequestServer, IRequestApi
{
    @HttpRename("gameId")
    private String gameId;
    @HttpRename("adTp")
    private String adTp;

    public AdConfigApi(String adTp)
    {
        // GameID is copied now, so the value at construction is what gets sent; the config must
        // already exist.
        this.gameId = AppSDK.getInstance().getAppSDKConfig().GameID;
        this.adTp = adTp;
    }

    @Override
    public String getApi()
    {
        return "/comb-ad-server/api/v1/ad/config";
    }

    @Override
    public String getHost()
    {
        return RequestServerManager.getInstance().getHostServer().getHost();
    }
}
