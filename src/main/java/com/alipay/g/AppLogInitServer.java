/*
 * Builds and sends an app-log initialization report. The constructor gathers game, channel,
 * package and device identifiers into params. validateAppLogKey adds the appId and posts them
 * through InitRequestServer.post, but only when an AppLog key is configured. The host is the comb
 * test or production host, chosen by environment.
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

public class AppLogInitServer implements IRequestServer, IRequestApi {
    /**
     * JSON body sent by validateAppLogKey; it is filled in the constructor, so it reflects the
     * config at construction time.
     */
    public HashMap<String, Object> params = new HashMap<>();

    public static boolean initialized;

    public AppLogInitServer() {
        params.put("gameId", AppSDK.getInstance().getAppSDKConfig().GameID);
        params.put("channel", AppSDK.getInstance().getAppSDKConfig().Channel);
        params.put("packageName", AppSDK.getInstance().getActContext().getPackageName());
        String uniqueID = null;
        CombSdkInfo sdkInfo = Utils.getObjectByKey("sdk_info", CombSdkInfo.class);
        if (sdkInfo != null) {
            uniqueID = sdkInfo.getUniqueId();
        }
        // uniqueId is sent only when a stored sdk_info exists and its id is non-empty; otherwise
        // the key is absent rather than null.
        if (!TextUtils.isEmpty(uniqueID))
            params.put("uniqueId", uniqueID);

        // Entries from the Android ID map overwrite any earlier key of the same name, and the oaid
        // written next overwrites any oaid from that map.
        params.putAll(Utils.getAndroidIDsMap(AppSDK.getInstance().getActContext()));
        params.put("oaid", AppSDK.getInstance().getAppSDKConfig().OAID);
    }

    public void validateAppLogKey(String appId) {
        // With no AppLogKey nothing is sent and appId is not added.
        if (TextUtils.isEmpty(AppSDK.getInstance().getAppSDKConfig().AppLogKey)) {
            return;
        }
        params.put("appId", appId);
        InitRequestServer.post(this, params);
    }

    @Override
    public String getApi() {
        return ServerUrls.APP_LOG_INIT_API;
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
