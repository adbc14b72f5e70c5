package com.alipay.internal.taptap;

import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.network.model.BodyType;

/**
 * Defaults of IRequestServer: no path between host and api, JSON body.
 */
public final class RequestServerDefaults {
    public static String getPath(IRequestServer server) {
        return "";
    }

    public static BodyType getType(IRequestServer server) {
        return BodyType.JSON;
    }
}
