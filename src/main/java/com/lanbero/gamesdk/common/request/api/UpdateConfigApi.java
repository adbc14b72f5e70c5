/*
 * Describes the version-upgrade config request: a fixed path with no parameters, addressed to
 * whatever host server RequestServerManager holds when getHost runs.
 */
package com.lanbero.gamesdk.common.request.api;

import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.request.RequestServerManager;

/**
 * 获取版本更新配置
 */
public class UpdateConfigApi implements IRequestServer, IRequestApi {

    public UpdateConfigApi()
    {
    }

    @Override
    public String getApi()
    {
        return "/comb-login-server/api/v1/version/upgrade";
    }

    @Override
    public String getHost()
    {
        return RequestServerManager.getInstance().getHostServer().getHost();
    }
}
