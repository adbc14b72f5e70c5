/*
 * Request object whose path comes from Utils.signInitUrl over the map, with the main host server
 * as its host. The private map field is non-null, so getParams also sends it under the key "map".
 */
package com.lanbero.gamesdk.common.request.api;

import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.request.RequestServerManager;
import com.lanbero.gamesdk.common.utils.Utils;

import java.util.Map;

/**
 * 校验缓存的登录token
 */
public class TokenCheckApi implements IRequestServer, IRequestApi
{

    private Map<String, Object> map;

    /**
     * The map is kept by reference, so later edits to it change the signed path of any later
     * getApi call.
     */
    public TokenCheckApi(Map<String, Object> map)
    {
        this.map = map;
    }

    @Override
    public String getApi()
    {
        // Signed with the map's entries, as CodeBookApi is.
        if (this.map != null)
            return Utils.signInitUrl("/comb-login-server/api/v1/login/crypt/check", this.map);
        else
            return null;
    }

    @Override
    public String getHost()
    {
        return RequestServerManager.getInstance().getHostServer().getHost();
    }
}
