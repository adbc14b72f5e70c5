/*
 * Describes a login request whose path is built from the given parameter map and whose host comes
 * from the shared host server held by RequestServerManager.
 */
package com.lanbero.gamesdk.common.request.api;

import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.request.RequestServerManager;
import com.lanbero.gamesdk.common.utils.Utils;

import java.util.Map;

/**
 * 渠道登录所需要的网络请求
 */
public class CodeBookApi implements IRequestServer, IRequestApi
{

    private Map<String, Object> map;

    public CodeBookApi(Map<String, Object> map)
    {
        this.map = map;
    }

    @Override
    public String getApi()
    {
        // With a map, the fixed login path and the map go through Utils.signInitUrl; with no map
        // the API is null rather than an unsigned path.
        if (this.map != null)
            return Utils.signInitUrl("/comb-login-server/api/v1/login/crypt/mix", this.map);
        else
            return null;
    }

    @Override
    public String getHost()
    {
        return RequestServerManager.getInstance().getHostServer().getHost();
    }
}
