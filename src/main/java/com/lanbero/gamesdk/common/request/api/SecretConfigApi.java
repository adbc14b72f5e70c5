/*
 * Describes a request for a public key, sent to RequestServerManager's secret server with the
 * caller's unique ID and key type as parameters named by their HttpRename annotations.
 */
package com.lanbero.gamesdk.common.request.api;

import com.lanbero.gamesdk.common.network.annotation.HttpRename;
import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.request.RequestServerManager;

/**
 * 加密的配置
 */
public class SecretConfigApi implements IRequestServer, IRequestApi
{
    @HttpRename("uniqueId")
    private String uniqueId;
    @HttpRename("secretKeyType")
    private String secretKeyType;

    /**
     * Both values are stored exactly as given; no null or empty check happens here.
     */
    public SecretConfigApi(String uniqueId, String secretKeyType)
    {
        this.uniqueId = uniqueId;
        this.secretKeyType = secretKeyType;
    }

    @Override
    public String getApi()
    {
        return "/kms-server/api/v1/key/public";
    }

    @Override
    public String getHost()
    {
        return RequestServerManager.getInstance().getSecretServer().getHost();
    }
}
