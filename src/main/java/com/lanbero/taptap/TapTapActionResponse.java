/*
 * Connects the TapTap SDK to the game's action messaging. Login, achievements, moments, review,
 * sharing and page jumps are each triggered by an action name. Every registered name maps to this
 * one singleton, and the cases are split between onNativeAction and onAction. Login results go
 * back through replyActionToNative using the request's tag, and getCodeAction stops a second login
 * from starting while one is pending. The native-game-init case must run before achievement
 * results can be forwarded, because it creates and registers the achievement callback that
 * onDestroy later unregisters.
 */
package com.lanbero.taptap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.alipay.taptapv4.bridge.TapTapBridge;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.action.ActivityCallback;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.lanbero.gamesdk.common.utils.StrUtils;
import com.lanbero.gamesdk.common.utils.Utils;
import com.taptap.sdk.achievement.TapAchievementCallback;
import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.achievement.TapTapAchievementResult;
import com.taptap.sdk.achievement.TapTapAchievementType;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.login.internal.LoginManager;
import com.taptap.sdk.moment.TapTapMoment;
import com.taptap.sdk.review.TapTapReview;

import java.util.HashMap;
import java.util.Map;

/**
 * Used as a singleton obtained through ActionResponse.getInstance; of the ActivityCallback hooks,
 * only onDestroy does any work.
 */
public class TapTapActionResponse extends ActionResponse implements ActivityCallback {
    private static final String TAG = "TapTapActionResponse";
    /**
     * Holds the login-code request that is in progress, or null when none is. It is set in
     * onNativeAction and cleared by each reply path in tapTapGetCode. Being volatile, a write made
     * inside an SDK callback is visible to the next check, whichever thread runs it.
     */
    public volatile Action getCodeAction = null;
    /**
     * Null until native-game-init runs; the instance is kept so onDestroy can unregister the same
     * object that was registered.
     */
    private TapAchievementCallback tapAchievementCallback;

    public TapTapActionResponse() throws SingletonException {

    }

    /**
     * Returns null if the base lookup throws anything, and registerAction passes that result
     * straight to ActionCenter.
     */
    public static TapTapActionResponse getInstance() {
        try {
            return ActionResponse.getInstance(TapTapActionResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void registerAction() {
        // The same instance is registered under every name, so the switch statements below pick
        // the behaviour by act.action.
        TapTapActionResponse instance = getInstance();
        ActionCenter.getInstance().addAction("native-req-action-tap-login-code", instance);
        ActionCenter.getInstance().addAction("sdk-get-tap-info-try-req", instance);
        ActionCenter.getInstance().addAction("native-game-init", instance);
        ActionCenter.getInstance().addAction("skip-taptap", instance);
        ActionCenter.getInstance().addAction("share-to-taptap", instance);
        ActionCenter.getInstance().addAction("taptap-dynamic-action", instance);
        ActionCenter.getInstance().addAction("taptap-achievement", instance);
        ActionCenter.getInstance().addAction("taptap-achievement-toast", instance);
        ActionCenter.getInstance().addAction("show-taptap-achievement-page", instance);
        ActionCenter.getInstance().addAction("taptap-review-action", instance);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }


    /**
     * Does nothing if native-game-init never ran; any exception from unregistering is swallowed so
     * teardown continues.
     */
    @Override
    public void onDestroy() {
        try {
            if (this.tapAchievementCallback != null) {
                TapTapAchievement.unregisterCallback(this.tapAchievementCallback);
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onPause(Activity act) {

    }

    @Override
    public void onResume(Activity act) {

    }


    /**
     * Expects the caller to have already set getCodeAction to this action. A success reply carries
     * the token kid, account name and MAC key. Errors are -102 for a cancel or a success without a
     * token, and -103 for a failure, which carries the exception message.
     */
    private void tapTapGetCode(final Action action) {
        String[] scopes = new String[]{"public_profile"};

        // The login manager is initialised with the client ID before every account lookup: here,
        // again before the login, and inside the success callback.
        LoginManager.INSTANCE.init(AppSDK.getInstance().getAppSDKConfig().TapTapClientID, 0);
        TapTapAccount currentAccount = TapTapLogin.getCurrentTapAccount();
        // An existing account with an access token skips the login UI. Its reply has the same
        // keys as a successful login.
        if (currentAccount != null && currentAccount.getAccessToken() != null) {
            // The reply reuses the request's extra map, creating it if it is absent, so any keys
            // the caller sent are echoed back next to the login fields.
            if (action.extra == null) {
                action.extra = new HashMap<>();
            }

            AccessToken accessToken = currentAccount.getAccessToken();
            action.extra.put("taptapAccessToken", accessToken.getKid());
            action.extra.put("userName", currentAccount.getName());
            action.extra.put("taptapMacKey", accessToken.getMacKey());
            this.replyActionToNative("native-reply-action-tap-login-code", action.tag, action.extra);
            getCodeAction = null;
            return;
        }
        LoginManager.INSTANCE.init(AppSDK.getInstance().getAppSDKConfig().TapTapClientID, 0);
        // Login runs against AppSDK's actContext and asks only for the public_profile scope.
        TapTapLogin.loginWithScopes(AppSDK.getInstance().actContext, scopes, new TapTapCallback<TapTapAccount>() {
            @Override
            public void onSuccess(TapTapAccount tapTapAccount) {
                Log.d(TAG, "TapTap authorization succeed");
                LoginManager.INSTANCE.init(AppSDK.getInstance().getAppSDKConfig().TapTapClientID, 0);
                TapTapAccount currentAccount = TapTapLogin.getCurrentTapAccount();
                if (action.extra == null) {
                    action.extra = new HashMap<>();
                }
                // A successful login that still yields no account or no access token is reported
                // with -102, the same code used for a cancel.
                if (currentAccount == null || currentAccount.getAccessToken() == null) {
                    TapTapActionResponse.this.replyActionErrorToNative("native-reply-action-tap-login-code", action.tag, -102, "TapTap authorization error");
                } else {
                    AccessToken accessToken = currentAccount.getAccessToken();
                    action.extra.put("taptapAccessToken", accessToken.getKid());
                    action.extra.put("userName", currentAccount.getName());
                    action.extra.put("taptapMacKey", accessToken.getMacKey());
                    TapTapActionResponse.this.replyActionToNative("native-reply-action-tap-login-code", action.tag, action.extra);
                }
                // Cleared after either branch so the next login-code request is accepted.
                getCodeAction = null;
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "TapTap authorization cancelled");
                TapTapActionResponse.this.replyActionErrorToNative("native-reply-action-tap-login-code", action.tag, -102, "onLoginCancel");
                getCodeAction = null;
            }

            @Override
            public void onFail(@NonNull TapTapException e) {
                TapTapActionResponse.this.replyActionErrorToNative("native-reply-action-tap-login-code", action.tag, -103, e.getMessage());
                getCodeAction = null;

            }
        });

    }


    @Override
    public void onNativeAction(final Action act) {
        // Action names not listed fall through without any reply.
        switch (act.action) {
            case "native-req-action-tap-login-code":
                // only one login-code request may be pending at a time
                if (getCodeAction != null) {
                    // A repeat request is rejected with code 10070 and its text from StrUtils; the
                    // pending request keeps running and replies on its own.
                    this.replyActionErrorToNative("native-reply-action-tap-login-code", act.getTag(), 10070, StrUtils.getString(10070));
                    return;
                }
                // Set before starting the login so a request arriving during the login UI sees it
                // and is rejected.
                getCodeAction = act;
                this.tapTapGetCode(act);
                break;
            case "sdk-get-tap-info-try-req":

                // When no TapTap account is signed in, the cached userinfo, sdk_info and
                // sdk_last_info entries are removed. The reply is sent either way, with null
                // extras.
                LoginManager.INSTANCE.init(AppSDK.getInstance().getAppSDKConfig().TapTapClientID, 0);
                TapTapAccount currentAccount = TapTapLogin.getCurrentTapAccount();
                if (currentAccount == null) {
                    Utils.removeObjectByKey("userinfo");
                    Utils.removeObjectByKey("sdk_info");
                    Utils.removeObjectByKey("sdk_last_info");
                }

                this.replyActionToNative("sdk-get-tap-info-try-reply", act.tag, null);
                break;
            case "native-game-init":
                // Both the client ID and the client token must be non-empty. Otherwise the case
                // returns without a reply and registers no callbacks, so moment and achievement
                // events are not forwarded.
                if (TextUtils.isEmpty(AppSDK.getInstance().getAppSDKConfig().TapTapClientID) || TextUtils.isEmpty(AppSDK.getInstance().getAppSDKConfig().TapTapClientToken)) {
                    Log.i("***************", "onNativeAction: Tap 缺少初始化参数");
                    return;
                }
                TapTapBridge.getInstance().initSdk();
                // Moment events are forwarded as taptap-callback-action, with the SDK's code and
                // msg in the extras and a meta code of 0.
                TapTapMoment.setCallback((code, msg) -> {
                    Map<String, Object> result = new HashMap<>();
                    result.put("code", code);
                    result.put("msg", msg);
                    Action reply = new Action("taptap-callback-action", 2, result);
                    reply.meta = new Action.ActionMeta(0, "");
                    replyAction(reply);
                });
                // Achievement results arrive here, not in onAction. A failure replies with meta
                // code -4 and a message made by appending the error code to the text, so "denied"
                // with 403 becomes "denied403".
                tapAchievementCallback = new TapAchievementCallback() {

                    @Override
                    public void onAchievementFailure(@NonNull String achievementId, int errorCode, @NonNull String errorMessage) {
                        Map<String, Object> result = new HashMap<>();
                        result.put("achievementId", achievementId);
                        Action reply = new Action("taptap-achievement", 2, result);
                        reply.meta = new Action.ActionMeta(-4, errorMessage + errorCode);
                        replyAction(reply);

                    }

                    @Override
                    public void onAchievementSuccess(int code, TapTapAchievementResult achievementResult) {
                        Map<String, Object> result = new HashMap<>();
                        try {
                            String achievementId = achievementResult.getAchievementId();
                            String achievementName = achievementResult.getAchievementName();
                            TapTapAchievementType achievementType = achievementResult.getAchievementType();
                            long currentSteps = achievementResult.getCurrentSteps();
                            // Any type other than PLATINUM, including null, is reported as NORMAL;
                            // currentSteps is sent under the key totalStep.
                            String type = TapTapAchievementType.PLATINUM == achievementType ? "PLATINUM" : "NORMAL";
                            result.put("achievementId", achievementId);
                            result.put("achievementName", achievementName);
                            result.put("type", type);
                            result.put("totalStep", currentSteps);
                            replyActionSuccess("taptap-achievement", 2, result);
                        } catch (Exception e) {
                            // Reached when reading the result throws, for example when
                            // achievementResult is null, or when sending the success reply fails.
                            // Keys already put stay in the map, achievementId falls back to "" if
                            // unavailable, and the meta code is -3 with the SDK code appended to
                            // the exception message.
                            if (achievementResult == null || achievementResult.getAchievementId() == null) {
                                result.put("achievementId", "");
                            } else {
                                result.put("achievementId", achievementResult.getAchievementId());
                            }
                            Action reply = new Action("taptap-achievement", 2, result);
                            reply.meta = new Action.ActionMeta(-3, e.getMessage() + code);
                            replyAction(reply);
                        }

                    }
                };
                TapTapAchievement.registerCallback(tapAchievementCallback);
                break;
        }
    }


    @Override
    public void onAction(Action act) {
        // Unlike onNativeAction, most cases here send no reply; achievement outcomes come back
        // through the callback registered at init.
        switch (act.action) {
            case "share-to-taptap":
                // shareImages builds the reply Action itself, which is passed on unchanged.
                replyAction(TapTapBridge.getInstance().shareImages(act));
                break;

            case "skip-taptap":
                TapTapBridge.getInstance().openUpdatePage();
                break;
            case "user-logout":
                TapTapLogin.logout();
                break;
            case "taptap-dynamic-action":
                TapTapBridge.getInstance().handleMomentAction(act);
                break;
            case "taptap-achievement":
                // A missing achievementId defaults to "" and a missing step defaults to 0. A step
                // of 0 unlocks the achievement; any other value is passed to increment, so step 3
                // calls increment(id, 3). Only an empty id gets a direct reply, with code -1.
                String achievementId = SafeMap.transformTo(act.extra, "achievementId", "");
                int step = SafeMap.transformTo(act.extra, "step", 0);
                if (!TextUtils.isEmpty(achievementId)) {
                    if (step == 0) {
                        TapTapAchievement.unlock(achievementId);
                    } else {
                        TapTapAchievement.increment(achievementId, step);
                    }
                } else {
                    replyActionError(act.action, act.tag, -1, "achievementId is empty");
                }
                break;
            case "taptap-achievement-toast":
                // A type of 0, or a missing type, enables achievement toasts; any other value
                // disables them.
                int type = SafeMap.transformTo(act.extra, "type", 0);
                if (type == 0) {
                    TapTapAchievement.setToastEnable(true);
                } else {
                    TapTapAchievement.setToastEnable(false);
                }
                break;
            case "show-taptap-achievement-page":
                TapTapAchievement.showAchievements();
                break;
            case "taptap-review-action":
                TapTapReview.openReview();
                break;
        }
    }

    /**
     * Always returns false, leaving key events unconsumed for other handlers.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

}
