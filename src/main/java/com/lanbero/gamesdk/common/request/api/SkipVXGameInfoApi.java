/*
 * Describes a request for a game account's background config, built from a level, the stored
 * unique ID and the configured game ID.
 */
package com.lanbero.gamesdk.common.request.api;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.beans.CombSdkInfo;
import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.utils.Utils;

/**
 * 获取游戏账号背景配置
 */
public class SkipVXGameInfoApi implements IRequestServer, IRequestApi
{

    private int level;
    private String uniqueId;
    private String gameId;

    public SkipVXGameInfoApi(int level)
    {
        this.level = level;
        // uniqueId comes from the object saved under sdk_info; when none is stored it remains
        // null.
        CombSdkInfo combSdkInfo=Utils.getObjectByKey("sdk_info",CombSdkInfo.class);
        if(combSdkInfo!=null){
            uniqueId=combSdkInfo.getUniqueId();
        }
        this.gameId = AppSDK.getInstance().getAppSDKConfig().GameID;
    }

    @Override
    public String getApi()
    {
        return "/community-server/api/v1/game/account/background/config";
    }


    /**
     * Unlike the other requests in this package, the host is chosen here instead of through
     * RequestServerManager, using the config's env value read at call time.
     */
    @Override
    public String getHost()
    {
        // env == 1 为测试环境
        return (AppSDK.getInstance().getAppSDKConfig().env == 1) ? "https://community-server-test.example" : "https://platform.example";
    }

}
