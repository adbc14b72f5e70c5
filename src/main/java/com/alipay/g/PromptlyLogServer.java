/*
 * Endpoint for immediate app logs; its path is signed with the caller's parameters, and its host
 * follows the HTLog server.
 */
package com.alipay.g;

import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.network.model.BodyType;
import com.lanbero.gamesdk.common.request.RequestServerManager;
import com.lanbero.gamesdk.common.utils.Utils;

import java.util.Map;

public class PromptlyLogServer implements IRequestServer, IRequestApi {

    /**
     * Raw Map from the caller; in this class it is used only for signing the path.
     */
    public Map params;

    public PromptlyLogServer(Map params) {
        this.params = params;
    }

    @Override
    public String getApi() {
        // With null params, getApi returns null rather than an unsigned path.
        return params != null ? Utils.signUrl("/wxlog/api/v1/log/app/promptly", params) : null;
    }

    @Override
    public String getHost() {
        return RequestServerManager.getInstance().getHTLogServer().getHost();
    }

    @Override
    public String getPath() {
        return IRequestServer.super.getPath();
    }

    @Override
    public BodyType getType() {
        return IRequestServer.super.getType();
    }
}
