/*
 * Loads and shows one GroMore reward video for a placement and turns the SDK's load and playback
 * callbacks into responses sent back through ActionCenter. loadAd requests the video; once it is
 * cached, the ad is stored and this wrapper is registered in AdvBridge.rewardVideoWrappers. show
 * plays the stored ad and removes the wrapper from that map, so every show needs a new load. All
 * responses reuse the single action built in the constructor, overwriting its action name and
 * callbackName before each send.
 */
package com.alipay.ad.gro.more;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.lanbero.gamesdk.common.utils.StrUtils;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoWrapper {
    public TTAdNative adNative;
    public TTRewardVideoAd rewardVideoAd;
    public final String codeId;
    public String placementId;
    public String adType = "RewardVideo";
    /**
     * Cleared when show starts and set again in onRewardArrived; the end, close and error
     * callbacks read it to choose their delay.
     */
    public boolean rewardable = true;
    public Action action;

    public RewardVideoWrapper(Action action) {
        placementId = SafeMap.transformTo(action.extra, "placementId", null);
        // Resolved once here; loadAd resolves the id again before it loads.
        codeId = GroMoreAdHelper.resolveAdId(placementId);
        HashMap<String, Object> extra = new HashMap<>();
        // The response action keeps the caller's action name and its own extras map holding
        // errCode 0 and placementId, to which each callback adds its callbackName.
        this.action = new Action(action.action, 2, extra);
        this.action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
        extra.put("errCode", 0);
        extra.put("placementId", this.placementId);
    }

    public void destroy() {
        if (rewardVideoAd != null) {
            if (rewardVideoAd.getMediationManager() != null) {
                rewardVideoAd.getMediationManager().destroy();
            }
        }
    }

    public void loadAd() {
        this.action.action = "preload_ad";
        // A new native loader is created on every loadAd call.
        adNative = TTAdSdk.getAdManager().createAdNative(AppSDK.getInstance().actContext);
        // The slot carries the code id resolved in the constructor, orientation 1 and a default
        // mediation slot.
        AdSlot adSlot = new AdSlot.Builder().setCodeId(codeId).setOrientation(1)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .build()).build();
        // An empty resolved id sends onAdFailed under show_ad and returns without loading, so the
        // wrapper never enters the map.
        if (TextUtils.isEmpty(GroMoreAdHelper.resolveAdId(placementId))) {
            action.extra.put("callbackName", "onAdFailed");
            action.action = "show_ad";
            ActionCenter.getInstance().responseActionToCaller(action);
            return;
        }
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String errStr) {
                action.action = "preload_ad";
                action.extra.put("callbackName", "onAdFailed");
                ActionCenter.getInstance().responseActionToCaller(action);
                // The load failure is reported with the SDK's error text, and the wrapper is not
                // registered.
                GroMoreAdHelper.reportAdStateWithCallback("load_fail", placementId, errStr);
            }

            @Override
            public void onRewardVideoCached() {

            }


            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {

            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                // The ad is stored before the wrapper is registered, so a wrapper found through
                // the map already has its ad set.
                rewardVideoAd = ad;
                action.action = "preload_ad";
                action.extra.put("callbackName", "onAdLoaded");
                ActionCenter.getInstance().responseActionToCaller(action);

                // This is the only place that registers the wrapper, and it runs only on a
                // successful cache.
                AdvBridge.rewardVideoWrappers.put(placementId, RewardVideoWrapper.this);
            }
        });
    }

    public void show() {
        rewardable = false; //展示前先置为false，发奖回调后再置为true
        action.action = "show_ad";
        if (rewardVideoAd != null) {
            rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                //广告显示
                @Override
                public void onAdShow() {
                    action.action = "show_ad";
                    action.extra.put("callbackName", "onRewardedVideoAdPlayStart");
                    ActionCenter.getInstance().responseActionToCaller(action);
                    GroMoreAdHelper.reportAdStateWithCallback("actvity", placementId, "");
                    Action uploadAction = new Action("native-action-upload-info", 1);
                    uploadAction.extra = new HashMap<>();
                    uploadAction.extra.put("callbackName", "onRewardedVideoAdPlayStart");
                    // Besides the caller response, a separate upload action tells native listeners
                    // that playback started.
                    ActionCenter.getInstance().dispatchActionToNatvieResponses(uploadAction);
                }

                //广告展示结束
                private void onClosed() {
                    action.action = "show_ad";
                    action.extra.put("callbackName", "onRewardedVideoAdClosed");
                    ActionCenter.getInstance().responseActionToCaller(action);
                    GroMoreAdHelper.reportAdStateWithCallback("close", placementId, "");
                }

                //广告点击
                @Override
                public void onAdVideoBarClick() {
                    action.action = "show_ad";
                    action.extra.put("callbackName", "onRewardedVideoAdPlayClicked");
                    ActionCenter.getInstance().responseActionToCaller(action);
                }

                //发奖 验证
                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                }

                @Override
                public void onSkippedVideo() {
                    GroMoreAdHelper.reportAdStateWithCallback("reward_skip", placementId, "用户跳过广告");
                }

                //发生错误
                private void onPlayFailed() {
                    action.extra.put("callbackName", "onRewardedVideoAdPlayFailed");
                    action.action = "show_ad";
                    ActionCenter.getInstance().responseActionToCaller(action);
                    GroMoreAdHelper.reportAdStateWithCallback("show_fail", placementId, "playError");
                }

                //播放完毕
                private void onPlayEnd() {
                    action.action = "show_ad";
                    action.extra.put("callbackName", "onRewardedVideoAdPlayEnd");
                    ActionCenter.getInstance().responseActionToCaller(action);
                }

                @Override
                public void onVideoComplete() {
                    // The delay is fixed when the SDK calls: 100 ms if the reward has already
                    // arrived, otherwise 1000 ms, which leaves time for onRewardArrived to send
                    // onReward first. new Handler() binds to the looper of the thread making this
                    // call.
                    new Handler().postDelayed(this::onPlayEnd, rewardable ? 100 : 1000);
                }

                @Override
                public void onAdClose() {
                    // Same delay rule for the close response; for example, a close with no reward
                    // yet is sent after 1000 ms.
                    new Handler().postDelayed(this::onClosed, rewardable ? 100 : 1000);
                }

                //视频播放错误
                @Override
                public void onVideoError() {
                    // Playback errors are delayed by the same rule before show_fail is reported.
                    new Handler().postDelayed(this::onPlayFailed, rewardable ? 100 : 1000);
                }

                //奖励
                @Override
                public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                    if (isRewardValid) {
                        action.action = "show_ad";
                        action.extra.put("callbackName", "onReward");
                        ActionCenter.getInstance().responseActionToCaller(action);
                        GroMoreAdHelper.reportAdStateWithCallback("success", placementId, "");

                        try {
                            // The reward response and report have already been sent; the try block
                            // keeps a missing mediation manager or eCPM info from breaking the
                            // callback.
                            MediationAdEcpmInfo info = rewardVideoAd.getMediationManager().getShowEcpm();
                            Map<String, Object> extra = new HashMap<>();
                            extra.put("adTp", "groMoreAndroidAdId");
                            extra.put("adGameId", AppSDK.getInstance().getAppSDKConfig().GameID);
                            extra.put("logType", 17);
                            //具体事件
                            extra.put("ecpm", info.getEcpm());
                            extra.put("slotId", info.getSlotId());
                            extra.put("adChannel", info.getChannel());
                            extra.put("SdkName", info.getSdkName());
                            extra.put("channel", AppSDK.getInstance().getAppSDKConfig().Channel);
                            extra.put("sysInfo", "{\"system\":\"Android\"}");
                            extra.put("adUnitId", placementId);
                            extra.put("oaId", AppSDK.getInstance().getAppSDKConfig().OAID);

                            extra.put("callbackName", "onReward");
                            Action reward = new Action("native-action-upload-info", 1, extra);
                            ActionCenter.getInstance().dispatchActionToNatvieResponses(reward);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        GroMoreAdHelper.reportAdStateWithCallback("reward_error", placementId, "系统判断不发送奖励");
                    }

                    // Set in both branches, so after an invalid reward the later delays also
                    // shrink to 100 ms.
                    rewardable = true;
                }
            });

            rewardVideoAd.showRewardVideoAd(AppSDK.getInstance().getActContext());
            // Removed once the show starts so the same ad is not shown twice; the next show needs
            // a new load.
            AdvBridge.rewardVideoWrappers.remove(placementId);
            GroMoreAdHelper.reportAdStateWithCallback("call", null, null);
        } else {
            // action.action was set to show_ad above, so this failure is sent under show_ad before
            // loadAd switches the name back to preload_ad.
            action.extra.put("callbackName", "onRewardedVideoAdPlayFailed");
            ActionCenter.getInstance().responseActionToCaller(action);
            loadAd();
            GroMoreAdHelper.reportAdState("show_fail", "广告没有ready");
        }
    }
}
