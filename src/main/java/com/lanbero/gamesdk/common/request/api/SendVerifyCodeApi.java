/*
 * Request object with no fields, so getParams yields an empty map and a JSON POST sends {}; only
 * the path and host are defined here.
 */
package com.lanbero.gamesdk.common.request.api;

import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.request.RequestServerManager;

/**
 * 发送手机验证码
 */
public class SendVerifyCodeApi implements IRequestServer, IRequestApi
{

    public SendVerifyCodeApi()
    {
    }

    @Override
    public String getApi()
    {
        return "/comb-login-server/api/v1/sms/code";
    }

    @Override
    public String getHost()
    {
        return RequestServerManager.getInstance().getHostServer().getHost();
    }
}
