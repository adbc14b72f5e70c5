/*
 * Request descriptor for creating a pay order: the host comes from the host server of
 * RequestServerManager, and the path is the app order endpoint.
 */
package com.alipay.pay;

import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.request.RequestServerManager;

public class PayOrderRequest implements IRequestServer, IRequestApi {

    @Override
    public String getHost() {
        return RequestServerManager.getInstance().getHostServer().getHost();
    }

    @Override
    public String getApi() {
        return "/comb-pay-server/api/v1/order/pay/app";
    }
}
