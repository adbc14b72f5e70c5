/*
 * Points APM collection requests at one of three hosts chosen by the configured environment, under
 * a fixed, unsigned collect path.
 */
package com.alipay.g;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.network.model.BodyType;

/**
 * Request target for APM collection. Path and body type are the IRequestServer defaults.
 */
public class ApmCollectServer implements IRequestServer, IRequestApi {
    @Override
    public String getHost() {
        int env = AppSDK.getInstance().getAppSDKConfig().env;

        // env 1 maps to the test host, 0 to production, and every other value, for example 2, to
        // the dev host; this is the only server here with a third branch.
        return env == 1 ? "https://platform-apm-test.gamevendor.example" :
                (env == 0 ? "https://platform-apm.gamevendor.example" : "https://platform-apm-dev.gamevendor.example");
    }

    @Override
    public String getApi() {
        return "/apm/api/v1/collect";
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
