/*
 * Builds a payment-order log report. The constructor stores the order details on fields and copies
 * the order id, success flag and amount, plus game, channel, package and device identifiers, into
 * params. validateAppLogKey posts them through InitRequestServer.post only when an AppLog key is
 * configured.
 */
package com.alipay.g;

import android.text.TextUtils;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.beans.CombSdkInfo;
import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.network.model.BodyType;
import com.lanbero.gamesdk.common.utils.Utils;

import java.util.HashMap;

public class PayOrderLogServer implements IRequestServer,IRequestApi {
    public HashMap<String, Object> params = new HashMap<>();
    public String orderId;
    public String productId;
    /**
     * The amount as given by the caller; it is sent as an int under "money", with no unit
     * conversion here.
     */
    public int money;
    /**
     * True when the payment succeeded; sent as "state".
     */
    public boolean state;

    public PayOrderLogServer(String productID, int money, String orderID, boolean paySuccess) {
        this.money = money;
        this.state = paySuccess;
        // productId is kept on the object but not put into params, so it is not sent.
        this.productId = productID;
        this.orderId = orderID;
        params.put("gameId", AppSDK.getInstance().getAppSDKConfig().GameID);
        params.put("channel", AppSDK.getInstance().getAppSDKConfig().Channel);
        params.put("packageName", AppSDK.getInstance().getActContext().getPackageName());
        params.put("orderId", orderID);
        params.put("state", paySuccess);
        String uniqueID = null;
        CombSdkInfo sdkInfo = Utils.getObjectByKey("sdk_info", CombSdkInfo.class);
        if (sdkInfo != null) {
            uniqueID = sdkInfo.getUniqueId();
        }
        if (!TextUtils.isEmpty(uniqueID))
            params.put("uniqueId", uniqueID);

        params.put("money", money);
        // Added after money and state, so a same-named key from the Android ID map would replace
        // them; oaid is written last.
        params.putAll(Utils.getAndroidIDsMap(AppSDK.getInstance().getActContext()));
        params.put("oaid", AppSDK.getInstance().getAppSDKConfig().OAID);
    }

    public void validateAppLogKey() {
        // Without an AppLogKey the report is dropped without any log line.
        if (TextUtils.isEmpty(AppSDK.getInstance().getAppSDKConfig().AppLogKey)) {
            return;
        }
        InitRequestServer.post(this, params);
    }

    @Override
    public String getApi() {
        return ServerUrls.PAY_ORDER_LOG_API;
    }

    @Override
    public String getHost() {
        return AppSDK.getInstance().getAppSDKConfig().env == 1 ? ServerUrls.COMB_TEST_HOST : ServerUrls.COMB_HOST;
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
