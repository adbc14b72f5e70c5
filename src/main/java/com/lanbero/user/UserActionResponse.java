/*
 * Routes login actions between the game side and the native side. onAction takes requests: some go
 * straight to UserLogin, others clear UserLogin.loggingIn and forward a native request with the
 * same tag and extra. onNativeAction takes the native replies. An error either shows a toast,
 * while loggingIn is set, or is replied under the original request name. A success continues login
 * with an Action named either "user_login_show_dialog" or that request name, chosen by the shared
 * static loggingIn flag. registerAction binds every handled name to the singleton, so it has to
 * run before any of these actions can reach this class.
 */
package com.lanbero.user;

import android.text.TextUtils;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.beans.UserInfo;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.lanbero.gamesdk.common.utils.StrUtils;
import com.lanbero.gamesdk.common.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class UserActionResponse extends ActionResponse {
    /**
     * Returns the shared instance held by ActionResponse. Any exception while getting it yields
     * null, and callers such as registerAction use that null value without a check.
     */
    public static UserActionResponse getInstance() {
        try {
            return ActionResponse.getInstance(UserActionResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    public UserActionResponse() throws SingletonException {
    }

    @Override
    public void onAction(Action act) {
        // Each case matches one exact action name; a name with no case falls through the switch
        // without any reply.
        switch (act.action) {
            case "user-tokenlogin":
                UserLogin.tokenLogin(act);
                break;
            case "user-codelogin":
                UserLogin.weChatLogin(act);
                break;
            case "user-visitorlogin":
                UserLogin.guestLogin(act);
                break;
            case "old_sdk_udid_login":
                // 老的sdk游客登录
                UserLogin.udidVisitorLogin(act);
                break;
            case "user-logout":
                UserLogin.logout(act);
                break;
            case "qq_login": {
                // Clearing loggingIn before forwarding makes the native QQ reply behave as a
                // standalone call. onNativeAction then replies an error under "qq_login" instead
                // of showing a toast.
                UserLogin.loggingIn = false;
                getInstance().replyActionToNative("native-req-action-qq-login-code", act.getTag(), act.extra);
                break;
            }
            case "user-mobile-login": {
                // 如果是用手机号登录，需要手动指定type。
                if (act.extra != null) {
                    // The extra map is shared with weChatLogin, so tagging it "app-mobile" makes
                    // the same code path log in by mobile. A null extra skips the tag and goes to
                    // weChatLogin untouched.
                    act.extra.put("tp", "app-mobile");
                }
                UserLogin.weChatLogin(act);
            }
            break;
            case "user-mobile-login-dialog-show":
                UserLogin.showMobileDialog(act);
                break;
            case "user-facebook-login": {
                // Unlike the other code requests, loggingIn is left as it is here. The reply,
                // "native-user-facebook-login-reply", then goes through replyLoginCode with
                // whatever flag value is current.
                UserActionResponse.getInstance().replyActionToNative("native-user-facebook-login-req", act.getTag(), act.extra);
            }
            break;
            case "wx-getcode":
                UserLogin.loggingIn = false;
                getInstance().replyActionToNative("native-wx-getcode", act.getTag(), act.extra);
                break;
            case "start_onekey_auth":
                UserLogin.loggingIn = false;
                getInstance().replyActionToNative("native-start-onekey-auth", act.getTag(), act.extra);
                break;
            case "oppo-getcode":
                UserLogin.loggingIn = false;
                getInstance().replyActionToNative("native-oppo-getcode", act.getTag(), act.extra);
                break;
            case "vivo-getcode":
                UserLogin.loggingIn = false;
                getInstance().replyActionToNative("native-vivo-getcode", act.getTag(), act.extra);
                break;
            case "xiaomi-getcode":
                UserLogin.loggingIn = false;
                getInstance().replyActionToNative("native-xiaomi-getcode", act.getTag(), act.extra);
                break;
            case "user_login_show_dialog":
                // 登录弹框需要的配置都已经就绪再进入方法
                if (TextUtils.isEmpty(AppSDK.getInstance().getCodeConfig().CodeBook)) {
                    AppSDK.getInstance().actContext.runOnUiThread(() -> {
                        Utils.showToast("游戏初始化失败,请检测网络");
                    });
                } else {
                    UserLogin.autoLogin(act);
                }
                break;
            case "user-getuserinfo": {
                // Reads the object stored under "userinfo" and replies it as a map. When nothing
                // is stored, the reply is error 10048 with the message that StrUtils holds for
                // that code.
                UserInfo userInfo = Utils.getObjectByKey("userinfo", UserInfo.class);
                if (userInfo != null) {
                    Map<String, Object> data = Utils.objectToMap(userInfo);
                    replyActionSuccess("user-getuserinfo", act.getTag(), data);
                } else {
                    replyActionError("user-getuserinfo", act.getTag(), 10048, StrUtils.getString(10048));
                }
            }
            break;
            case "sdk-sync-wx-userinfo": {
                UserLogin.loggingIn = false;
                // The map is created when missing so the flag can be added. Both this case and
                // "wx-getcode" send the same native request, and needsLogin reads "noLogin" from
                // the reply's extra to tell them apart.
                if (act.extra == null) {
                    act.extra = new HashMap<>();
                }
                act.extra.put("noLogin", "1");
                getInstance().replyActionToNative("native-wx-getcode", act.getTag(), act.extra);
                break;
            }
            case "send_verify_code":
                UserLogin.sendVerifyCode(act);
                break;
        }
    }

    @Override
    public void onNativeAction(Action act) {
        switch (act.action) {
            case "native-reply-wx-getcode":
                // Read once here because the error branch and the success branch both choose their
                // target action from it.
                boolean needLogin = needsLogin(act);
                if (act.meta != null) {
                    // With a non-null meta, only a nonzero errCode does anything. A meta whose
                    // errCode is 0 ends this case with no call; only a null meta continues to
                    // login.
                    if (act.meta.errCode != 0) {
                        // 获取code可能出错，如果是从登录流程调过来的，
                        // 此时失败应该返回登录流程统一处理。
                        if (UserLogin.loggingIn) {
                            Utils.showToast(act.meta.errMsg);
                        } else {
                            if (needLogin) {
                                replyActionError("wx-getcode", act.getTag(), act.meta.errCode, act.meta.errMsg);
                            } else {
                                replyActionError("sdk-sync-wx-userinfo", act.getTag(), act.meta.errCode, act.meta.errMsg);
                            }
                        }
                    }
                } else {
                    Action action;
                    // The name decides where the result is reported: the login dialog flow while
                    // loggingIn is set, otherwise the standalone "wx-getcode" caller.
                    if (UserLogin.loggingIn) {
                        action = new Action("user_login_show_dialog", act.getTag(), act.extra);
                    } else {
                        action = new Action("wx-getcode", act.getTag(), act.extra);
                    }
                    if (needLogin) {
                        UserLogin.weChatLogin(action);
                    } else {
                        // The sync path always builds a fresh "sdk-sync-wx-userinfo" action,
                        // whatever loggingIn is, so the action chosen above only matters when
                        // needLogin is true.
                        UserLogin.syncWeChatUserInfo(new Action("sdk-sync-wx-userinfo", act.getTag(), act.extra));
                    }
                }
                break;
            case "native-reply-action-qq-login-code":
                // Unlike the WeChat case, QQ treats a meta with errCode 0 the same as a null meta,
                // and both go on to qqLogin.
                if (act.meta != null) {
                    if (act.meta.errCode != 0) {
                        if (UserLogin.loggingIn) {
                            Utils.showToast(act.meta.errMsg);
                        } else {
                            replyActionError("qq_login", act.getTag(), act.meta.errCode, act.meta.errMsg);
                        }
                    } else {
                        UserLogin.qqLogin(UserLogin.loggingIn ?
                                new Action("user_login_show_dialog", act.getTag(), act.extra) :
                                new Action("qq_login", act.getTag(), act.extra));
                    }
                } else {
                    UserLogin.qqLogin(UserLogin.loggingIn ?
                            new Action("user_login_show_dialog", act.getTag(), act.extra) :
                            new Action("qq_login", act.getTag(), act.extra));
                }
                break;
            case "native-reply-start-onekey-auth":
                // 一键登录获取到手机号 免密登录
                if (act.meta != null && act.meta.errCode != 0) {
                    if (UserLogin.loggingIn) {
                        Log.d("TAG", "act.meta.errCode=" + act.meta.errCode);
                        // While the dialog flow is running, only these two codes reopen the login
                        // dialog in one-key mobile mode. Any other code is logged and nothing else
                        // happens.
                        if (act.meta.errCode == 10029 || act.meta.errCode == 10026) {
                            HashMap<String, Object> dialogExtra = new HashMap<>();
                            dialogExtra.put("dialogType", "app-one-key-mobile");
                            dialogExtra.put("fromOnekey", true);
                            dialogExtra.put("showOtherLogin", AppSDK.getInstance().getLoginConfig().isShowOtherLoginView());
                            dialogExtra.put("isHiddenClose", AppSDK.getInstance().getLoginConfig().isDialogHiddenClose());
                            // setShowBack(false) runs before the dispatch, so the dialog opens
                            // with that config already set.
                            AppSDK.getInstance().getLoginConfig().setShowBack(false);
                            Action dialogAction = new Action("user_login_show_dialog", act.getTag(), dialogExtra);
                            // Sent through ActionCenter, where this class is registered for
                            // "user_login_show_dialog". It therefore comes back into onAction and
                            // reaches autoLogin only when the CodeBook is set.
                            ActionCenter.getInstance().dispatchActionToResponses(dialogAction);
                        }
                    } else {
                        replyActionError("start_onekey_auth", act.getTag(), act.meta.errCode, act.meta.errMsg);
                    }
                } else {
                    // A null meta or an errCode of 0 counts as success here and continues to
                    // loginByAccount.
                    UserLogin.loginByAccount(UserLogin.loggingIn ?
                            new Action("user_login_show_dialog", act.getTag(), act.extra) :
                            new Action("start_onekey_auth", act.getTag(), act.extra));
                }
                break;
            case "native-reply-oppo-getcode":
                replyLoginCode("app-oppo", act);
                break;
            case "sdk-get-oppo-info-try-reply":
                // The try-reply cases ignore the reply's own contents and resume
                // UserLogin.pendingTryLoginAction, the action saved before the native info
                // request.
                UserLogin.tryLogin(UserLogin.pendingTryLoginAction);
                break;
            case "native-reply-vivo-getcode":
                replyLoginCode("app-vivo", act);
                break;
            case "sdk-get-vivo-info-try-reply":
                UserLogin.tryLogin(UserLogin.pendingTryLoginAction);
                break;
            case "native-reply-xiaomi-getcode":
                replyLoginCode("app-xiaomi", act);
                break;
            case "sdk-get-xiaomi-info-try-reply":
                UserLogin.tryLogin(UserLogin.pendingTryLoginAction);
                break;
            case "native-reply-action-douyin-login-code":
                replyLoginCode("app-douyin", act);
                break;
            case "native-reply-action-tap-login-code":
                replyLoginCode("app-taptap", act);
                break;
            case "native-user-facebook-login-reply":
                replyLoginCode("app-facebook", act);
                break;
            case "sdk-get-tap-info-try-reply":
                UserLogin.tryLogin(UserLogin.pendingTryLoginAction);
                break;
            case "native-user-visitorlogin":
                UserLogin.touristLogin(act);
                break;
            case "real-name-success":
                // There is no break here, so "real-name-success" runs confirmLogin and then
                // handleRealNameResult. "native-addiction-config" runs only handleRealNameResult.
                UserLogin.confirmLogin(act);
            case "native-addiction-config":
                UserLogin.handleRealNameResult(act);
                break;
            case "native-set-login-dialog-show":
                Object dialogShow = act.extra.get("dialogShow");
                // Only a Boolean value updates loggingIn. A missing key or a value of another type
                // leaves the flag unchanged, and that flag steers every reply branch above.
                if (dialogShow instanceof Boolean) {
                    UserLogin.loggingIn = (boolean) dialogShow;
                }
                break;
        }
    }

    @Override
    public void registerAction() {
        // Each name is bound to the same singleton instance. The request names come first,
        // followed by the native reply names that onNativeAction handles.
        UserActionResponse response = UserActionResponse.getInstance();
        ActionCenter.getInstance().addAction("user-visitorlogin", response);
        ActionCenter.getInstance().addAction("user-tokenlogin", response);
        ActionCenter.getInstance().addAction("user-codelogin", response);
        ActionCenter.getInstance().addAction("send_verify_code", response);
        ActionCenter.getInstance().addAction("user-logout", response);
        ActionCenter.getInstance().addAction("user_login_show_dialog", response);
        ActionCenter.getInstance().addAction("qq_login", response);

        ActionCenter.getInstance().addAction("wx-getcode", response);
        ActionCenter.getInstance().addAction("start_onekey_auth", response);

        ActionCenter.getInstance().addAction("user-getuserinfo", response);
        ActionCenter.getInstance().addAction("user-mobile-login", response);
        ActionCenter.getInstance().addAction("old_sdk_udid_login", response);
        ActionCenter.getInstance().addAction("user-facebook-login", response);
        ActionCenter.getInstance().addAction("user-mobile-login-dialog-show", response);
        ActionCenter.getInstance().addAction("oppo-getcode", response);
        ActionCenter.getInstance().addAction("vivo-getcode", response);
        ActionCenter.getInstance().addAction("xiaomi-getcode", response);
        ActionCenter.getInstance().addAction("google-getcode", response);
        ActionCenter.getInstance().addAction("sdk-sync-wx-userinfo", response);

        ActionCenter.getInstance().addAction("native-reply-action-qq-login-code", response);
        ActionCenter.getInstance().addAction("native-reply-wx-getcode", response);
        ActionCenter.getInstance().addAction("native-reply-start-onekey-auth", response);
        ActionCenter.getInstance().addAction("native-set-login-dialog-show", response);
        ActionCenter.getInstance().addAction("native-user-visitorlogin", response);
        ActionCenter.getInstance().addAction("native-addiction-config", response);
        ActionCenter.getInstance().addAction("native-user-facebook-login-reply", response);
        ActionCenter.getInstance().addAction("real-name-success", response);
        ActionCenter.getInstance().addAction("native-reply-oppo-getcode", response);
        ActionCenter.getInstance().addAction("sdk-get-oppo-info-try-reply", response);
        ActionCenter.getInstance().addAction("native-reply-vivo-getcode", response);
        ActionCenter.getInstance().addAction("sdk-get-vivo-info-try-reply", response);
        ActionCenter.getInstance().addAction("native-reply-xiaomi-getcode", response);
        ActionCenter.getInstance().addAction("sdk-get-xiaomi-info-try-reply", response);
        ActionCenter.getInstance().addAction("native-reply-action-douyin-login-code", response);
        ActionCenter.getInstance().addAction("sdk-get-tap-info-try-reply", response);
        ActionCenter.getInstance().addAction("native-reply-action-tap-login-code", response);
    }

    // Maps a third-party platform type to its request action and login type, then logs in or reports the error
    public final void replyLoginCode(String type, Action act) {
        // An unmatched type leaves both strings empty. For example, "app-oppo" sets reqAction to
        // "oppo-getcode" and requestType to "app_oppo", so an error while loggingIn is false is
        // replied as "oppo-getcode".
        String reqAction = "";
        String requestType = "";
        switch (type) {
            case "app-xiaomi":
                reqAction = "xiaomi-getcode";
                requestType = "app_xiaomi";
                break;
            case "app-oppo":
                reqAction = "oppo-getcode";
                requestType = "app_oppo";
                break;
            case "app-vivo":
                reqAction = "vivo-getcode";
                requestType = "app_vivo";
                break;
            case "app-douyin":
                reqAction = "douyin-getcode";
                requestType = "app_douyin";
                break;
            case "app-taptap":
                reqAction = "taptap-getcode";
                requestType = "app_tap";
                break;
            case "app-facebook":
                reqAction = "user-facebook-login";
                requestType = "app_facebook";
                break;
        }
        // A null meta counts as success. The branch below and the outer else make the same
        // loginByThirdParty call.
        if (act.meta != null) {
            if (act.meta.errCode != 0) {
                // 获取code可能出错，如果是从登录流程调过来的，
                // 此时失败应该返回登录流程统一处理。
                if (UserLogin.loggingIn) {
                    Utils.showToast(act.meta.errMsg);
                } else {
                    replyActionError(reqAction, act.getTag(), act.meta.errCode, act.meta.errMsg);
                }
            } else {
                UserLogin.loginByThirdParty(type, requestType, UserLogin.loggingIn ?
                        new Action("user_login_show_dialog", act.getTag(), act.extra) :
                        new Action(reqAction, act.getTag(), act.extra));
            }
        } else {
            UserLogin.loginByThirdParty(type, requestType, UserLogin.loggingIn ?
                    new Action("user_login_show_dialog", act.getTag(), act.extra) :
                    new Action(reqAction, act.getTag(), act.extra));
        }
    }

    /**
     * Returns false only when extra's "noLogin" value is "1". "2" is the fallback when the entry
     * is absent, so a reply without the flag is treated as needing login. For example,
     * "sdk-sync-wx-userinfo" sets "1", which picks syncWeChatUserInfo.
     */
    public final boolean needsLogin(Action act) {
        return !"1".equals(SafeMap.transformTo(act.extra, "noLogin", "2"));
    }

}
