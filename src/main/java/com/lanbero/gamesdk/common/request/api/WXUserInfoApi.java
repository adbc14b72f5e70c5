/*
 * Request object whose path comes from Utils.signInitUrl over the map, on the main host server.
 * getParams also picks up the map field and sends it under the key "map".
 */
package com.lanbero.gamesdk.common.request.api;

import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.request.RequestServerManager;
import com.lanbero.gamesdk.common.utils.Utils;

import java.util.Map;

/**
 * 同步微信用户信息
 */
public class WXUserInfoApi implements IRequestServer, IRequestApi
{

    private Map<String, Object> map;

    public WXUserInfoApi(Map<String, Object> map)
    {
        this.map = map;
    }

    @Override
    public String getApi()
    {
        // A null map gives a null path instead of a signed one.
        if (this.map != null)
            return Utils.signInitUrl("/comb-login-server/api/v1/wx/userinfo", this.map);
        else
            return null;
    }

    @Override
    public String getHost()
    {
        return RequestServerManager.getInstance().getHostServer().getHost();
    }
}
