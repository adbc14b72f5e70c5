/*
 * One response is registered under three names. The game's preload_ad and show_ad arrive through
 * onAction and are handed, as whole actions, to AdvBridge. native-game-init arrives through
 * onNativeAction and starts the ad SDK. Because it implements ActivityCallback, AppSDK's lifecycle
 * forwarding picks it up; only onDestroy does any work.
 */
package com.alipay.ad.gro.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.action.ActivityCallback;

/**
 * Routes the game's ad actions to AdvBridge, starts the ad SDK on "native-game-init", and releases
 * the cached ads when the game's activity is destroyed.
 */
public class AdActionResponse extends ActionResponse implements ActivityCallback {
    /**
     * The superclass constructor records this instance and throws SingletonException if the class
     * already has one, so create it through ActionResponse.getInstance.
     */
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
        // Only the two caller names do anything here; native-game-init sent through onAction is
        // ignored.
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
        // The other two registered names are ignored when they come in as native actions.
        if ("native-game-init".equals(action.action)) {
            AdvBridge.initSdk();
        }
    }

    @Override
    public void onDestroy() {
        // Runs when the activity's onDestroy is forwarded by AppSDK.
        AdvBridge.destroyAll();
        AdvBridge.clearCache();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Never claims a key, which leaves it to the other responses and to the activity's
        // default.
        return false;
    }
}
