/*
 * Routes ad actions from the caller to reward video wrappers keyed by placement id. loadAd and
 * showAd read placementId from the action extras and accept only placements whose show type from
 * GroMoreAdHelper is reward_video; any other case gets an error callback and a state report. A
 * wrapper enters rewardVideoWrappers only after its video is cached and leaves it when shown, so a
 * show needs a finished load for the same placement. initSdk also empties the map.
 */
package com.alipay.ad.gro.more;

import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.utils.SafeMap;

import java.util.HashMap;
import java.util.Map;

public class AdvBridge {
    public static final String TAG = "AdvBridge";

    /**
     * Holds only wrappers whose video is cached and not yet shown; RewardVideoWrapper adds itself
     * when caching succeeds and removes itself in show.
     */
    public static final HashMap<String, RewardVideoWrapper> rewardVideoWrappers = new HashMap<>();

    public static void loadAd(Action action) {
        String placementId = SafeMap.transformTo(action.extra, "placementId", null);
        if (!TextUtils.isEmpty(placementId)) {
            if ("reward_video".equals(GroMoreAdHelper.getAdShowType(placementId))) {
                preloadRewardVideo(action);
            } else {
                GroMoreAdHelper.responseAdError(action.action, "onAdFailed", "广告类型为空", placementId);
                GroMoreAdHelper.reportAdState("load_fail", "广告类型为空");
            }
        } else {
            GroMoreAdHelper.responseAdError(action.action, "onAdFailed", "placementId 为空", placementId);
            GroMoreAdHelper.reportAdState("load_fail", "placementId 为空");
        }
    }

    public static void destroyAll() {
        for (Map.Entry<String, RewardVideoWrapper> rewardVideoWrapperEntry : rewardVideoWrappers.entrySet()) {
            // Releases each wrapper's mediation resources but leaves the entries in the map;
            // clearCache is the call that empties it.
            rewardVideoWrapperEntry.getValue().destroy();
        }
    }

    public static void preloadRewardVideo(Action action) {
        String placementId = SafeMap.transformTo(action.extra, "placementId", null);
        // A missing entry means nothing is cached yet, so a new wrapper is built. It is stored
        // only once its own load caches a video, so two preloads before that each start a separate
        // load.
        RewardVideoWrapper rewardVideoWrapper = rewardVideoWrappers.get(placementId);
        if (rewardVideoWrapper == null) {
            rewardVideoWrapper = new RewardVideoWrapper(action);
        }
        rewardVideoWrapper.loadAd();
    }

    public static void initSdk() {
        //创建TTAdConfig配置项
        TTAdConfig config = new TTAdConfig.Builder()
                .appId(AppSDK.getInstance().getAppSDKConfig().TTAppId)
                .useMediation(true)
                .supportMultiProcess(true)
                .build();
        //初始化sdk
        TTAdSdk.init(AppSDK.getInstance().getActContext(), config);

        // Both start callbacks are empty, so a failed start is not reported from here.
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
            }

            @Override
            public void fail(int code, String msg) {
            }
        });
        // Drops wrappers cached before this init, then requests the ad config under the
        // groMoreAndroidAdId key.
        rewardVideoWrappers.clear();
        AppSDK.getInstance().getAdConfig().requestAdConfig("groMoreAndroidAdId", null);
    }

    public static void showAd(Action action) {
        String placementId = SafeMap.transformTo(action.extra, "placementId", null);
        if (!TextUtils.isEmpty(placementId)) {
            String adShowType = GroMoreAdHelper.getAdShowType(placementId);
            Log.d(TAG, "展示广告类型:" + adShowType);
            if ("reward_video".equals(adShowType)) {
                showRewardVideo(action);
            } else {
                GroMoreAdHelper.reportAdState("show_fail", "广告类型为" + adShowType);
                GroMoreAdHelper.responseAdError(action.action, "onRewardedVideoAdPlayFailed", "广告类型为空 为空", placementId);
            }
        } else {
            GroMoreAdHelper.responseAdError(action.action, "onRewardedVideoAdPlayFailed", "placementId 为空", placementId);
            GroMoreAdHelper.reportAdState("show_fail", "placementId 为空");
        }
    }

    public static void showRewardVideo(Action action) {
        String placementId = SafeMap.transformTo(action.extra, "placementId", null);
        RewardVideoWrapper rewardVideoWrapper = rewardVideoWrappers.get(placementId);
        if (rewardVideoWrapper != null) {
            rewardVideoWrapper.show();
        } else {
            // With no cached wrapper the show fails at once, and a preload is started so a later
            // show on this placement can find one.
            GroMoreAdHelper.responseAdError(action.action, "onRewardedVideoAdPlayFailed", "placementId 为空", placementId);
            preloadRewardVideo(action);
            GroMoreAdHelper.reportAdState("show_fail", "广告对象 为空");
        }
    }

    public static void clearCache() {
        rewardVideoWrappers.clear();
    }

}
