/*
 * Sends the SDK initialization report. The constructor collects game, channel, package, unique and
 * device identifiers into params, and prepare posts them at once through the static post helper.
 * The app-log and pay-order requests reuse that helper. The host is the comb test or production
 * host, chosen by environment.
 */
package com.alipay.g;

import android.text.TextUtils;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.beans.CombSdkInfo;
import com.lanbero.gamesdk.common.beans.HttpData;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.network.EasyHttp;
import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.network.listener.OnHttpListener;
import com.lanbero.gamesdk.common.network.model.BodyType;
import com.lanbero.gamesdk.common.utils.Utils;

import java.util.HashMap;

public class InitRequestServer implements IRequestServer, IRequestApi {
    /**
     * Built once in the constructor; prepare sends it as is.
     */
    public HashMap<String, Object> params = new HashMap<>();

    public static boolean initialized;

    public InitRequestServer() {
        params.put("gameId", AppSDK.getInstance().getAppSDKConfig().GameID);
        params.put("channel", AppSDK.getInstance().getAppSDKConfig().Channel);
        params.put("packageName", AppSDK.getInstance().getActContext().getPackageName());
        String uniqueID = null;
        CombSdkInfo sdkInfo = Utils.getObjectByKey("sdk_info", CombSdkInfo.class);
        if (sdkInfo != null) {
            uniqueID = sdkInfo.getUniqueId();
        }
        // uniqueId is added only when the stored sdk_info holds a non-empty id.
        if (!TextUtils.isEmpty(uniqueID))
            params.put("uniqueId", uniqueID);

        // Android ID entries may replace same-named earlier keys; oaid, written last, keeps the
        // config value.
        params.putAll(Utils.getAndroidIDsMap(AppSDK.getInstance().getActContext()));
        params.put("oaid", AppSDK.getInstance().getAppSDKConfig().OAID);
    }

    /**
     * Unlike the app-log and pay-order-log requests, no AppLogKey check gates this send.
     */
    public void prepare() {
        post(this, params);
    }

    /**
     * Posts params as JSON to api; the answer is only logged. The other log requests here use it
     * too.
     */
    static void post(IRequestApi api, HashMap<String, Object> params) {
        // The request is bound to the SDK's activity lifecycle, and the api object supplies host
        // and path. Its simple class name becomes the log tag, for example "PayOrderServer".
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle())
                .api(api)
                .json(Utils.mapToJson(params))
                .request(new OnHttpListener<HttpData<String>>() {
                    @Override
                    public void onSucceed(HttpData<String> result) {
                        Log.d(api.getClass().getSimpleName(), "onSucceed: " + result.getData());
                    }

                    @Override
                    public void onFail(Exception e) {
                        Log.d(api.getClass().getSimpleName(), "onFail: " + e.getMessage());
                    }
                });
    }

    @Override
    public String getApi() {
        return ServerUrls.INIT_API;
    }

    @Override
    public String getHost() {
        // env 1 selects the test host; any other value selects production.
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
