/*
 * Describes a request that posts collected device information to a log-collection path; it carries
 * no fields of its own and resolves its host from RequestServerManager's host server each time.
 */
package com.lanbero.gamesdk.common.request.api;

import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.request.RequestServerManager;

/**
 * 发送手机信息到服务器
 */
public class PostPhoneMessageApi implements IRequestServer, IRequestApi
{

    public PostPhoneMessageApi()
    {

    }


    @Override
    public String getApi()
    {
        return "/wxlog/api/v1/collect";
    }

    @Override
    public String getHost()
    {
        return RequestServerManager.getInstance().getHostServer().getHost();
    }

}
