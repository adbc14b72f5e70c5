/*
 * One shared instance holds the activity, the game's config and the per-area config objects that
 * modules read. init must run first. It stores the activity and the reply callback, creates and
 * registers each module response whose class is present, requests the code book and the pay list,
 * and then dispatches two native start actions. Activity events are fanned out to every registered
 * response that implements ActivityCallback, and that list is rebuilt on each call.
 */
package com.lanbero.gamesdk.common;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.action.ActivityCallback;
import com.lanbero.gamesdk.common.beans.CombSdkInfo;
import com.lanbero.gamesdk.common.beans.HttpData;
import com.lanbero.gamesdk.common.config.AdConfig;
import com.lanbero.gamesdk.common.config.AppSDKConfig;
import com.lanbero.gamesdk.common.config.CodeConfig;
import com.lanbero.gamesdk.common.config.LoginConfig;
import com.lanbero.gamesdk.common.config.PayConfig;
import com.lanbero.gamesdk.common.config.SdkConfig;
import com.lanbero.gamesdk.common.config.UserMessage;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.network.EasyHttp;
import com.lanbero.gamesdk.common.network.listener.OnHttpListener;
import com.lanbero.gamesdk.common.request.api.PayConfigApi;
import com.lanbero.gamesdk.common.request.api.SecretConfigApi;
import com.lanbero.gamesdk.common.utils.Utils;

import java.util.ArrayList;

/**
 * The SDK's entry point: the game calls init from its activity and forwards that activity's
 * events here.
 */
public class AppSDK {
    private static final String TAG = "AppSDK";
    private static final AppSDK INSTANCE = new AppSDK();
    /** The module responses that the start registers when their class is present. */
    private static final String[] MODULES = {
            "com.lanbero.user.UserActionResponse",
            "com.lanbero.htlog.LogActionResponse",
            "com.lanbero.taptap.TapTapActionResponse",
            "com.lanbero.pay.PayActionResponse",
            "com.alipay.ad.gro.more.AdActionResponse",
    };

    public Activity actContext;
    private AppSDKConfig appSDKConfig = new AppSDKConfig();
    private final SdkConfig sdkConfig = new SdkConfig();
    private final LoginConfig loginConfig = new LoginConfig();
    private final PayConfig payConfig = new PayConfig();
    private final CodeConfig codeConfig = new CodeConfig();
    private final AdConfig adConfig = new AdConfig();
    private final UserMessage userMessage = new UserMessage();

    public static AppSDK getInstance() {
        return INSTANCE;
    }

    /**
     * A second init replaces the activity, the config and the callback. The module responses are
     * reused, and registering them again adds nothing, because each name keeps a set.
     */
    public void init(Activity activity, AppSDKConfig config, ActionCallback callerCallback) {
        actContext = activity;
        appSDKConfig = config;
        ActionCenter.getInstance().setCallerCallback(callerCallback);
        // Must follow the assignment of actContext, since the check reads that activity's package
        // manager.
        sdkConfig.isWeChatInstalled = isWeChatInstalled();
        for (String module : MODULES) {
            if (Utils.isSupportClass(module)) {
                try {
                    // getInstance returns the instance a class already has, so a repeated init
                    // does not hit SingletonException.
                    ActionResponse.getInstance(Class.forName(module).asSubclass(ActionResponse.class)).registerAction();
                } catch (Exception e) {
                    Log.e(TAG, "register " + module + " failed: " + e);
                }
            }
        }
        requestCodeBook();
        requestPayList();
        // These SDK-made native actions carry tag 0 and reach only responses registered by this
        // point.
        ActionCenter.getInstance().dispatchActionToNatvieResponses(new Action("native-game-init", 0));
        ActionCenter.getInstance().dispatchActionToNatvieResponses(new Action("native-event-active", 0));
    }

    private boolean isWeChatInstalled() {
        try {
            // Any exception from the lookup, including the package not being found, counts as not
            // installed.
            actContext.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void requestCodeBook() {
        CombSdkInfo sdkInfo = Utils.getObjectByKey("sdk_info", CombSdkInfo.class);
        // Uses the cached account's id when "sdk_info" exists, otherwise the device id.
        String uniqueId = sdkInfo != null ? sdkInfo.getUniqueId() : Utils.getUDID();
        EasyHttp.get(getActivityLifecycle())
                .api(new SecretConfigApi(uniqueId, "login"))
                .request(new OnHttpListener<HttpData<String>>() {
                    @Override
                    public void onSucceed(HttpData<String> result) {
                        // Only an answer with meta errCode 0 replaces the code book. A missing
                        // meta, another code or a failure leaves the previous value in place.
                        if (result.getMeta() != null && result.getMeta().getErrCode() == 0) {
                            codeConfig.CodeBook = result.getData();
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        Log.e(TAG, "CodeBook: " + e.getMessage());
                    }
                });
    }

    private void requestPayList() {
        EasyHttp.get(getActivityLifecycle())
                .api(new PayConfigApi())
                .request(new OnHttpListener<HttpData<ArrayList<String>>>() {
                    @Override
                    public void onSucceed(HttpData<ArrayList<String>> result) {
                        // Same rule as the code book: the pay list changes only on an answer with
                        // meta errCode 0.
                        if (result.getMeta() != null && result.getMeta().getErrCode() == 0) {
                            payConfig.setPayList(result.getData());
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        Log.e(TAG, "pay list: " + e.getMessage());
                    }
                });
    }

    /** Hands an action that a native module makes to the responses of that caller action. */
    public void sendActionFromNative(Action action) {
        ActionCenter.getInstance().dispatchActionToResponses(action);
    }

    public void onResume(Activity activity) {
        // Callbacks run in registration order, because ActionCenter keeps insertion order.
        for (ActivityCallback callback : activityCallbacks()) {
            callback.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (ActivityCallback callback : activityCallbacks()) {
            callback.onPause(activity);
        }
    }

    public void onDestroy() {
        for (ActivityCallback callback : activityCallbacks()) {
            callback.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityCallback callback : activityCallbacks()) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityCallback callback : activityCallbacks()) {
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        for (ActivityCallback callback : activityCallbacks()) {
            // |= is used rather than ||, so every callback sees the key even after one has claimed
            // it. The result is true if any of them returned true.
            handled |= callback.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Rebuilt from ActionCenter on every call, so responses registered after init still get later
     * events. A response registered under several names appears only once.
     */
    private ArrayList<ActivityCallback> activityCallbacks() {
        ArrayList<ActivityCallback> callbacks = new ArrayList<>();
        for (ActionResponse response : ActionCenter.getInstance().getResponses()) {
            if (response instanceof ActivityCallback) {
                callbacks.add((ActivityCallback) response);
            }
        }
        return callbacks;
    }

    public Activity getActContext() {
        return actContext;
    }

    /**
     * Returns the same activity as getActContext. It is passed to every EasyHttp.get here and in
     * AdConfig, and is null before init.
     */
    public Activity getActivityLifecycle() {
        return actContext;
    }

    public AppSDKConfig getAppSDKConfig() {
        return appSDKConfig;
    }

    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    public LoginConfig getLoginConfig() {
        return loginConfig;
    }

    public PayConfig getPayConfig() {
        return payConfig;
    }

    public CodeConfig getCodeConfig() {
        return codeConfig;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public UserMessage getUserMessage() {
        return userMessage;
    }
}
