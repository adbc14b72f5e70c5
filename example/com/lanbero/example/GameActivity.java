/*
 * The game's activity for the example. On create it fills an AppSDKConfig with fixed demo values
 * plus the base URL from the static field, sets the login order, and starts the SDK with the
 * static reply callback. It then registers the native stub module's response. Every later
 * lifecycle event, activity result, permission result and key press is passed to AppSDK, which
 * fans it out to the registered responses that implement ActivityCallback. Both static fields must
 * be set before the activity is created, because onCreate reads them only once.
 */
package com.lanbero.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lanbero.gamesdk.common.ActionCallback;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.config.AppSDKConfig;
import com.lanbero.stubs.StubNativeModule;

import java.util.Arrays;

/**
 * Example host: the game's activity. It starts the SDK with the game's settings and forwards its
 * lifecycle to the SDK.
 */
public class GameActivity extends Activity {
    /** Where the SDK's requests go (the stand-in server); null keeps the hosts in the code. */
    public static String serverBaseUrl;
    /** The game's reply callback. */
    public static ActionCallback replies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSDKConfig config = new AppSDKConfig();
        config.env = 1;
        config.GameID = "demo-game";
        config.Channel = "demo";
        config.GameOriginChannel = "demo";
        config.GameVersion = "1.0.0";
        config.GameTp = "app";
        config.SdkVersion = "1.0.0";
        config.AppLogKey = "demo-applog-key";
        config.SwitchesParams = "android";
        config.TapTapClientID = "demo-taptap-client";
        config.TapTapClientToken = "demo-taptap-token";
        config.TapTapAPPID = "demo-taptap-app";
        config.TTAppId = "demo-ad-app";
        config.BaseUrl = serverBaseUrl;
        // The login order goes into the SDK's login config before init, so it is already in place
        // when init dispatches its start actions.
        AppSDK.getInstance().getLoginConfig().setLoginOrderConfig(
                Arrays.asList("app-visitor", "app-mobile", "app-we", "app-qq", "app-taptap"));
        AppSDK.getInstance().init(this, config, replies);
        try {
            // The stub is registered after init, so it never receives the native-game-init and
            // native-event-active actions that init dispatches: dispatch only reaches responses
            // registered at that moment. Reflection failures are printed and the activity carries
            // on.
            ActionResponse.getInstance(StubNativeModule.class).registerAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSDK.getInstance().onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppSDK.getInstance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The SDK sees the key first. Because || short-circuits, the activity's default handling
        // runs only when no response claims the key.
        return AppSDK.getInstance().onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
