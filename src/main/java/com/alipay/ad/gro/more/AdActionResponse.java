package com.alipay.ad.gro.more;

import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;

/**
 * Routes the game's ad actions to AdvBridge, and starts the ad SDK on "native-game-init".
 */
public class AdActionResponse extends ActionResponse {
    public AdActionResponse() throws SingletonException {
    }

    @Override
    public void registerAction() {
        ActionCenter.getInstance().addAction("preload_ad", this);
        ActionCenter.getInstance().addAction("show_ad", this);
        ActionCenter.getInstance().addAction("native-game-init", this);
    }

    @Override
    public void onAction(Action action) {
        switch (action.action) {
            case "preload_ad":
                AdvBridge.loadAd(action);
                break;
            case "show_ad":
                AdvBridge.showAd(action);
                break;
        }
    }

    @Override
    public void onNativeAction(Action action) {
        if ("native-game-init".equals(action.action)) {
            AdvBridge.initSdk();
        }
    }
}
