/*
 * Describes the endpoint for supplementary app-activation logs: a signed fixed path on a platform
 * host chosen by environment, with path prefix and body type left to the IRequestServer defaults.
 */
package com.alipay.g;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.network.model.BodyType;
import com.lanbero.gamesdk.common.utils.Utils;

import java.util.HashMap;

public class ActiveSupplementServer implements IRequestServer, IRequestApi {
    @Override
    public String getApi() {
        // Utils.signUrl gets an empty parameter map here, unlike PromptlyLogServer, which passes
        // its request params into the signing.
        return Utils.signUrl("/wxlog/api/v1/log/app/active/supplement", new HashMap<String, Object>());
    }

    @Override
    public String getHost() {
        // env 1 selects the test host; any other value, including 0, selects production.
        return (1 == AppSDK.getInstance().getAppSDKConfig().env) ? "https://comb-platform-test.gamevendor.example" : "https://comb-platform.gamevendor.example";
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
