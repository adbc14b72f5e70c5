// Stand-in for the ad SDK's ad loader (the real ad service cannot be had here): a non-empty code id
// loads a reward "video" and answers loaded, then cached; an empty one answers onError. Answers
// come on the main thread.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TTAdNative {
    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(slot.getCodeId())) {
            main.post(() -> listener.onError(-1, "empty code id"));
            return;
        }
        TTRewardVideoAd ad = new TTRewardVideoAd(slot);
        main.post(() -> {
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }
}
