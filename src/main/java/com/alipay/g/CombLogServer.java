/*
 * Target for batched HT log uploads from HtLogReporter: a fixed path on whatever host the HTLog
 * server reports, so it follows that server's environment choice.
 */
package com.alipay.g;

import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.network.model.BodyType;
import com.lanbero.gamesdk.common.request.RequestServerManager;

public class CombLogServer implements IRequestServer, IRequestApi {
    @Override
    public String getApi() {
        return "/htlog/api/v1/log/comb";
    }

    @Override
    public String getHost() {
        // The host is looked up on each call rather than stored.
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
