/*
 * Describes a parameterless request for a group QR code; the path is fixed and the host is read
 * from RequestServerManager's host server each time getHost runs, so a changed host applies to the
 * next request.
 */
package com.lanbero.gamesdk.common.request.api;

import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.request.RequestServerManager;

/**
 * 获取二维码的网络请求
 */
public class GetQRCode implements IRequestServer, IRequestApi
{

    public GetQRCode()
    {
    }

    @Override
    public String getApi()
    {
        return "/group-chat-server/api/v1/group/qrCode";
    }

    @Override
    public String getHost()
    {
        return RequestServerManager.getInstance().getHostServer().getHost();
    }
}
