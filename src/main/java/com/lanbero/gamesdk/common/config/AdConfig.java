/*
 * Keeps one map from placement id to AdData, shared and returned live by getAdDataMap.
 * requestAdConfig fetches the placements for an ad type and, on a good answer, replaces the whole
 * contents of the map, so the placements of an earlier type are dropped. Either way, the optional
 * callback then runs with null.
 */
package com.lanbero.gamesdk.common.config;

import com.lanbero.gamesdk.common.ActionCallback;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.beans.AdData;
import com.lanbero.gamesdk.common.beans.HttpData;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.network.EasyHttp;
import com.lanbero.gamesdk.common.network.listener.OnHttpListener;
import com.lanbero.gamesdk.common.request.api.AdConfigApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad placements by id.
 */
public class AdConfig {
    private final Map<String, AdData> adDataMap = new HashMap<>();

    public Map<String, AdData> getAdDataMap() {
        return adDataMap;
    }

    /** Fetches the placements for the ad type adTp into the map; callback (may be null) runs after. */
    public void requestAdConfig(String adTp, ActionCallback callback) {
        EasyHttp.get(AppSDK.getInstance().getActivityLifecycle())
                .api(new AdConfigApi(adTp))
                .request(new OnHttpListener<HttpData<Map<String, AdData>>>() {
                    @Override
                    public void onSucceed(HttpData<Map<String, AdData>> result) {
                        if (result.getMeta() != null && result.getMeta().getErrCode() == 0 && result.getData() != null) {
                            // Clearing first makes the map reflect only the latest good answer. A
                            // failure, a non-zero code or null data keeps the old entries.
                            adDataMap.clear();
                            adDataMap.putAll(result.getData());
                        }
                        if (callback != null) {
                            // The callback gets null on success and on failure alike, so it can
                            // only tell them apart by looking at the map.
                            callback.onActionCallback(null);
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        Log.e("AdConfig", "ad config: " + e.getMessage());
                        if (callback != null) {
                            callback.onActionCallback(null);
                        }
                    }
                });
    }
}
