// Stand-in for the ad SDK's reward video (the real ad service cannot be had here): showing plays
// through the interaction listener on the main thread as a video does (show, complete, reward
// arrived, close); a shown or destroyed ad answers onVideoError. The eCPM info carries the slot's
// code id.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;

public class TTRewardVideoAd {
    private final AdSlot slot;
    private final MediationManager mediationManager = new MediationManager();
    private RewardAdInteractionListener listener;
    private boolean shown;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    public class MediationManager {
        private boolean destroyed;

        public MediationAdEcpmInfo getShowEcpm() {
            // The eCPM is always "0" here, and channel and SDK name are fixed text; the SDK
            // reports the figures of the ad that showed.
            return shown ? new MediationAdEcpmInfo(slot.getCodeId(), "0", "stand-in", "stand-in") : null;
        }

        public void destroy() {
            destroyed = true;
        }
    }

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public MediationManager getMediationManager() {
        return mediationManager;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        RewardAdInteractionListener l = listener;
        if (l == null) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (shown || mediationManager.destroyed) {
            main.post(l::onVideoError);
            return;
        }
        shown = true;
        main.post(() -> {
            l.onAdShow();
            l.onVideoComplete();
            // The reward here always arrives valid, with type 0 and an empty bundle; the SDK
            // passes what the ad network reports.
            l.onRewardArrived(true, 0, new Bundle());
            l.onAdClose();
        });
    }
}
