/*
 * Describes a parameterless request for the status of several switches at once; the path is fixed
 * and the host is looked up from RequestServerManager's host server on every getHost call.
 */
package com.lanbero.gamesdk.common.request.api;

import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.request.RequestServerManager;

/**
 * 多开关配置
 */
public class GetSwitchesApi implements IRequestServer, IRequestApi
{

    public GetSwitchesApi()
    {

    }

    @Override
    public String getApi()
    {
        return "/comb-custom-switch-server/api/v1/switch/multi/status";
    }

    @Override
    public String getHost()
    {
        return RequestServerManager.getInstance().getHostServer().getHost();
    }
}
