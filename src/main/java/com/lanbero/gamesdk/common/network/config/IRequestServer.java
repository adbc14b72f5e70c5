package com.lanbero.gamesdk.common.network.config;

import com.alipay.internal.taptap.RequestServerDefaults;
import com.lanbero.gamesdk.common.network.model.BodyType;

/**
 * The request url is getHost() + getPath() + the api's getApi().
 */
public interface IRequestServer {
    String getHost();

    default String getPath() {
        return RequestServerDefaults.getPath(this);
    }

    default BodyType getType() {
        return RequestServerDefaults.getType(this);
    }
}
