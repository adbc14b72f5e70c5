/*
 * Request descriptor for querying order status: the host comes from the pay server of
 * RequestServerManager, paired with the status endpoint path.
 */
package com.alipay.pay;

import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.request.RequestServerManager;

public class PayStatusRequest implements IRequestServer, IRequestApi {

    @Override
    public String getHost() {
        return RequestServerManager.getInstance().getPayServer().getHost();
    }

    @Override
    public String getApi() {
        return "/pay-app-server/api/v1/order/status";
    }
}
