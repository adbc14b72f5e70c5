/*
 * Static helpers for the ad layer: they look up per-ad settings in the SDK's ad config, send
 * "sdk_ad" log events, reply ad errors to the caller through ActionCenter, and read the class name
 * of the foreground activity. No method keeps state of its own; what they share is the AppSDK
 * singleton, whose ad config must be loaded before the lookups return anything but their fallback.
 */
package com.alipay.ad.gro.more;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.beans.AdData;
import com.lanbero.gamesdk.common.utils.HTLogUtils;
import com.lanbero.gamesdk.common.utils.StrUtils;

import java.util.HashMap;

public class GroMoreAdHelper {
    public static final String SUCCESS = "success";
    public static final String REWARD_ERROR = "reward_error";
    public static final String REWARD_SKIP = "reward_skip";
    public static final String LOAD_FAIL = "load_fail";
    public static final String SHOW_FAIL = "show_fail";
    public static final String CALL = "call";
    public static final String CLOSE = "close";

    public static final String ACTIVITY_KEY = "actvity";
    public static final String CALLBACK_NAME_KEY = "callbackName";

    public static final String ON_AD_FAILED = "onAdFailed";
    public static final String ON_AD_LOADED = "onAdLoaded";
    public static final String ON_REWARDED_VIDEO_PLAY_START = "onRewardedVideoAdPlayStart";
    public static final String ON_REWARDED_VIDEO_PLAY_END = "onRewardedVideoAdPlayEnd";
    public static final String ON_REWARDED_VIDEO_PLAY_FAILED = "onRewardedVideoAdPlayFailed";
    public static final String ON_REWARDED_VIDEO_PLAY_CLICKED = "onRewardedVideoAdPlayClicked";
    public static final String ON_REWARDED_VIDEO_CLOSED = "onRewardedVideoAdClosed";
    public static final String ON_REWARD = "onReward";

    /**
     * 获取当前Activity名称
     */
    public static String getTopActivityName() {
        ActivityManager manager = (ActivityManager) AppSDK.getInstance().getActContext().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Only one task is requested and the first is taken, so the result is the top activity of
        // the most recent task; an empty task list makes get(0) throw IndexOutOfBoundsException.
        ActivityManager.RunningTaskInfo runningTaskInfo = manager.getRunningTasks(1).get(0);
        ComponentName topActivity = runningTaskInfo.topActivity;
        return topActivity.getClassName();
    }

    /**
     * Maps a config key to its GroMore Android ad id; when the config, its map or the entry is
     * absent the key itself comes back, so "abc" with no entry yields "abc", while an entry whose
     * id is null yields null.
     */
    public static String resolveAdId(String adId) {
        if (AppSDK.getInstance().getAdConfig() != null && AppSDK.getInstance().getAdConfig().getAdDataMap() != null && adId != null) {
            AdData adData = AppSDK.getInstance().getAdConfig().getAdDataMap().get(adId);
            if (adData != null) {
                Log.d("ad", "广告ID:" + adData.getGroMoreAndroidAdId());
                return adData.getGroMoreAndroidAdId();
            }
        }
        return adId;
    }

    public static void reportAdState(String state, String callbackName) {
        HashMap<String, Object> infoParams = new HashMap<>();
        infoParams.put("ad_state", state);
        // The callback name is added only when non-empty, so a null or "" name logs just the
        // state.
        if (!TextUtils.isEmpty(callbackName)) {
            infoParams.put("ad_callback", callbackName);
        }
        HTLogUtils.htLogEvent("sdk_ad", infoParams, null);
    }

    public static void reportAdStateWithCallback(String state, String callback, String callbackParams) {
        HashMap<String, Object> infoParams = new HashMap<>();
        infoParams.put("ad_state", state);
        // Payloads over 2048 chars are cut to their first 2000, so 3000 chars become 2000 while
        // exactly 2048 stay whole; ad_callback is put even when the value is null.
        if (!TextUtils.isEmpty(callbackParams) && callbackParams.length() > 2048) {
            callbackParams = callbackParams.substring(0, 2000);
        }

        infoParams.put("ad_callback", callbackParams);
        HTLogUtils.htLogEvent("sdk_ad", infoParams, null);
    }

    /**
     * 返回错误
     */
    public static void responseAdError(String actionName, String callbackName, String errMsg, String placementId) {
        HashMap<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("callbackName", callbackName);
        jsonMap.put("errMsg", errMsg);
        jsonMap.put("placementId", placementId);
        Action action = new Action(actionName, 2, jsonMap);
        // Error replies carry meta code 0 with the message StrUtils returns for 0.
        action.meta = new Action.ActionMeta(0, StrUtils.getString(0));

        // errCode is read back from the meta just built, so the map records 0.
        jsonMap.put("errCode", action.meta.errCode);
        ActionCenter.getInstance().responseActionToCaller(action);
    }

    /**
     * Unlike resolveAdId, a missing config, map or entry yields null rather than the input key.
     */
    public static String getAdShowType(String adCodeId) {
        if (AppSDK.getInstance().getAdConfig() != null && AppSDK.getInstance().getAdConfig().getAdDataMap() != null && adCodeId != null) {
            AdData adData = AppSDK.getInstance().getAdConfig().getAdDataMap().get(adCodeId);
            if (adData != null) {
                return adData.getAdShowTp();
            }
        }
        return null;
    }
}
