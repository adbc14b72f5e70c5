/*
 * Runs the user login flows. Most entry methods take an Action, build request params from
 * Utils.getCommonParams, post them through EasyHttp, and on success pass the LoginData to
 * applyLoginData/saveLoginCache and then to onLoginSuccess. Shared static state ties the flows
 * together: loggingIn marks an active dialog flow, loginDialog holds the current dialog,
 * loginResultAction holds the reply that confirmLogin later sends, and pendingTryLoginAction holds
 * an autoLogin request handed to native code. saveLoginCache must run before onLoginSuccess,
 * because onLoginSuccess, reportLogin and the token checks read back the "userinfo", "sdk_info"
 * and "sdk_last_info" objects and the "allInfo" text it writes. The token flows (tryLogin,
 * tokenLogin) build their body from that cache plus the last login request saved under "xxms".
 */
package com.lanbero.user;

import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSON;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.beans.CombSdkInfo;
import com.lanbero.gamesdk.common.beans.EnvCombSdkInfo;
import com.lanbero.gamesdk.common.beans.HttpData;
import com.lanbero.gamesdk.common.beans.LoginData;
import com.lanbero.gamesdk.common.beans.ResultData;
import com.lanbero.gamesdk.common.beans.UserInfo;
import com.lanbero.gamesdk.common.beans.WXUserInfo;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.network.EasyHttp;
import com.lanbero.gamesdk.common.network.listener.OnHttpListener;
import com.lanbero.gamesdk.common.request.api.CodeBookApi;
import com.lanbero.gamesdk.common.request.api.PostPhoneMessageApi;
import com.lanbero.gamesdk.common.request.api.SendVerifyCodeApi;
import com.lanbero.gamesdk.common.request.api.TokenCheckApi;
import com.lanbero.gamesdk.common.request.api.WXUserInfoApi;
import com.lanbero.gamesdk.common.utils.HTLogUtils;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.lanbero.gamesdk.common.utils.StrUtils;
import com.lanbero.gamesdk.common.utils.Utils;
import com.lanbero.user.dialog.LoginDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserLogin {
    public static final String logTag = "UserLogin";
    /**
     * Set true by showLoginDialog and showMobileDialog. Several login callbacks reset it to false,
     * onLoginSuccess dismisses the dialog only while it is true, and touristLogin's failure path
     * reads it to choose between a toast and an error reply.
     */
    public static boolean loggingIn = false;
    /**
     * The dialog opened by showLoginDialog or showMobileDialog; dismissLoginDialog closes it and
     * sets this back to null.
     */
    public static LoginDialog loginDialog;
    /**
     * Reply prepared by a successful login, usually with the combined user object as a map in its
     * extra; confirmLogin stamps errCode 0 on it and sends it. onLoginSuccess does not read it, so
     * the order in which callers assign it relative to onLoginSuccess does not change what
     * onLoginSuccess does.
     */
    public static Action loginResultAction;
    /**
     * autoLogin stores the incoming request here before it sends a "-try-req" action to native
     * code, so the request and its tag can be matched when the answer comes back.
     */
    public static Action pendingTryLoginAction;

    public static String pendingLoginTag = "";

    public static void loginWeChat(final Action action) {
        // Both callbacks run for the login type built by requestWeChatLogin, where a tp already in
        // action.extra is kept.
        requestWeChatLogin(action.extra, new OnHttpListener<HttpData<LoginData>>() {
            @Override
            public void onSucceed(HttpData<LoginData> result) {
                // The success callback only clears loggingIn and sends no reply or cache update.
                loggingIn = false;
            }

            @Override
            public void onFail(Exception e) {
                // Transport failure replies error 10016 with its message under the incoming action
                // name and tag.
                UserActionResponse.getInstance().replyActionError(action.action, action.getTag(), 10016, StrUtils.getString(10016));
                loggingIn = false;
            }
        });
    }

    public static void requestQQLogin(Map<String, Object> extra, OnHttpListener<HttpData<LoginData>> listener) {
        // The caller's extra is merged into the common params first, so the keys set below
        // overwrite any keys of the same name in extra.
        Map<String, Object> params = Utils.getCommonParams(extra);
        // put, not putIfAbsent: tp is always "app-qq" here, whatever extra holds.
        params.put("tp", "app-qq");
        params.put("deviceId", Utils.getUDID());
        params.put("oaid", AppSDK.getInstance().getAppSDKConfig().OAID);
        params.put("packageName", AppSDK.getInstance().getActContext().getPackageName());
        String jsonMap = Utils.mapToJson(params);
        // Saved under "xxms" before posting, so buildRequestInfo can add this exact request body
        // to a later token check.
        Utils.putPreString("xxms", jsonMap);
        // TokenCheck-style APIs aside, the login APIs get the raw params map while the body is the
        // JSON passed through codeBase64 and then encodeBase64.
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).body(Utils.encodeBase64(Utils.codeBase64(jsonMap))).api(new CodeBookApi(params)).request(listener);
    }

    /**
     * Posts action.extra through requestVisitorLoginWithParams, which sets no tp, so the login
     * type must already be in the caller's extra.
     */
    public static void loginByAccount(final Action action) {
        requestVisitorLoginWithParams(action.extra, new OnHttpListener<HttpData<LoginData>>() {
            @Override
            public void onSucceed(HttpData<LoginData> result) {
                if (result != null) {
                    LoginData data = result.getData();
                    HttpData.Meta meta = result.getMeta();
                    // errCode is checked before data, so a response carrying both a non-zero code
                    // and data counts as a failure: the code and server message go back to the
                    // caller and are also shown as a toast.
                    if (meta != null && meta.getErrCode() != 0) {
                        Action errResp = new Action(action.action, action.getTag(), null);
                        errResp.meta = new Action.ActionMeta(meta.getErrCode(), meta.getMessage());
                        UserActionResponse.getInstance().replyAction(errResp);
                        Utils.showShortToast(meta.getMessage());
                    } else if (data != null) {
                        // The cache must be written first, because onLoginSuccess reads sdk_info
                        // and sdk_last_info back from storage.
                        applyLoginData(data);

                        onLoginSuccess(new Action(action.action, action.getTag(), action.extra));

                        Utils.removeUDID();
                        // Kept for confirmLogin; its extra is the combined user object turned into
                        // a map, not the caller's extra.
                        loginResultAction = new Action(action.action, action.getTag(), Utils.objectToMap(data.getCombUser()));
                    }
                } else {
                    // A null result replies error 10016 under the incoming action name and tag.
                    UserActionResponse.getInstance().replyActionError(action.action, action.getTag(), 10016, StrUtils.getString(10016));
                }
                // Cleared after every success outcome, after onLoginSuccess has already used it to
                // decide whether to dismiss the dialog.
                loggingIn = false;
            }

            @Override
            public void onFail(Exception e) {
                // Transport failures reply 10107 here, while the QQ, third-party and WeChat
                // handlers reply 10016.
                UserActionResponse.getInstance().replyActionError(action.action, action.getTag(), 10107, StrUtils.getString(10107));
                loggingIn = false;
            }
        });
    }


    /**
     * Builds the login body from the common params merged with extra, adds tp and the device id,
     * saves the JSON under "xxms" and posts the wrapped body.
     */
    public static void requestWeChatLogin(Map<String, Object> extra, OnHttpListener<HttpData<LoginData>> listener) {
        Map<String, Object> params = Utils.getCommonParams(extra);
        // putIfAbsent keeps a tp already in the params, so "app-we" is only the default; for
        // example an extra with tp "app-x" posts tp "app-x". The QQ, mobile and by-type builders
        // overwrite tp with put instead.
        params.putIfAbsent("tp", "app-we");
        // No OAID or package name is added here, unlike the QQ and account builders.
        params.put("deviceId", Utils.getUDID());
        String jsonMap = Utils.mapToJson(params);
        Utils.putPreString("xxms", jsonMap);
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).body(Utils.encodeBase64(Utils.codeBase64(jsonMap))).api(new CodeBookApi(params)).request(listener);
    }


    /**
     * Sends the reply stored by the last successful login with errCode 0 and the message for code
     * 0. The action argument is not read; nothing happens if no login has stored a reply, and the
     * stored reply is kept, so a second call sends it again.
     */
    public static void confirmLogin(Action action) {
        if (loginResultAction != null) {
            loginResultAction.meta = new Action.ActionMeta();
            loginResultAction.meta.errCode = 0;
            loginResultAction.meta.errMsg = StrUtils.getString(0);
            // Lets a later tokenLogin pass its vendor check: on builds with a vendor response
            // class, tokenLogin refuses with 10018 until this flag is true.
            AppSDK.getInstance().getAppSDKConfig().AccountStateCanToken = true;
            UserActionResponse.getInstance().replyAction(loginResultAction);
        }
    }


    /**
     * Chooses the startup login path from the configured login order and the cached user. A login
     * order of exactly one vendor entry forces that dialog type; otherwise a missing cache opens
     * the dialog, a last login of tp "app-taptap" is revalidated by native code, and anything else
     * runs the silent server check in tryLogin. action.extra must be non-null on the vendor
     * branches, since they write into it.
     */
    public static void autoLogin(final Action action) {
        UserInfo userInfo = Utils.getObjectByKey("userinfo", UserInfo.class);
        // Example: an order of just "app-vivo" fails this test and matches the next one; an order
        // of "app-oppo" plus any other entry fails all three tests and falls through to the cache
        // checks.
        if (AppSDK.getInstance().getLoginConfig().getLoginOrderConfig().size() == 1 && AppSDK.getInstance().getLoginConfig().getLoginOrderConfig().contains("app-oppo")) {
            // Forces the dialog type to the vendor entry and hides the other login options, so the
            // dialog offers only that vendor.
            action.extra.put("dialogType", "app-oppo");
            action.extra.put("showOtherLogin", Boolean.FALSE);
            pendingTryLoginAction = action;
            if (userInfo != null) {
                // With a cached user, native code is asked for the vendor's account info instead
                // of opening the dialog; the action is already parked in pendingTryLoginAction.
                UserActionResponse.getInstance().replyActionToNative("sdk-get-oppo-info-try-req", action.getTag(), action.extra);
            } else {
                showLoginDialog(action);
            }
        } else if (AppSDK.getInstance().getLoginConfig().getLoginOrderConfig().size() == 1 && AppSDK.getInstance().getLoginConfig().getLoginOrderConfig().contains("app-vivo")) {
            action.extra.put("dialogType", "app-vivo");
            action.extra.put("showOtherLogin", Boolean.FALSE);
            pendingTryLoginAction = action;
            if (userInfo != null) {
                UserActionResponse.getInstance().replyActionToNative("sdk-get-vivo-info-try-req", action.getTag(), action.extra);
            } else {
                showLoginDialog(action);
            }
        } else if (AppSDK.getInstance().getLoginConfig().getLoginOrderConfig().size() == 1 && AppSDK.getInstance().getLoginConfig().getLoginOrderConfig().contains("app-xiaomi")) {
            action.extra.put("dialogType", "app-xiaomi");
            action.extra.put("showOtherLogin", Boolean.FALSE);
            pendingTryLoginAction = action;
            if (userInfo != null) {
                UserActionResponse.getInstance().replyActionToNative("sdk-get-xiaomi-info-try-req", action.getTag(), action.extra);
            } else {
                showLoginDialog(action);
            }
        } else if (userInfo == null) {
            // Logs the cache-empty reason to sdk_loginfail before falling back to the dialog.
            logLoginFailure("app_trylogin", "缓存数据为空");
            showLoginDialog(action);
        } else {
            EnvCombSdkInfo lastInfo = Utils.getObjectByKey("sdk_last_info", EnvCombSdkInfo.class);
            // The tp recorded by the last login decides: an "app-taptap" session goes to native
            // code rather than to the server token check in tryLogin.
            if (lastInfo != null && "app-taptap".equals(lastInfo.getLoginTp())) {
                pendingTryLoginAction = action;
                UserActionResponse.getInstance().replyActionToNative("sdk-get-tap-info-try-req", action.getTag(), action.extra);
            } else {
                tryLogin(action);
            }
        }
    }


    /**
     * Opens the dialog of type "app-mobile" directly and marks a dialog flow active.
     */
    public static void showMobileDialog(Action action) {
        loggingIn = true;
        Map<String, Object> extra = action.extra;
        // Read with defaults: showOtherLogin true and isHiddenClose false when extra lacks them.
        // Both go into the login config before the dialog is built.
        boolean showOtherLogin = SafeMap.transformTo(extra, "showOtherLogin", true);
        boolean isHiddenClose = SafeMap.transformTo(extra, "isHiddenClose", false);
        AppSDK.getInstance().getLoginConfig().setShowOtherLoginView(showOtherLogin);
        AppSDK.getInstance().getLoginConfig().setDialogHiddenClose(isHiddenClose);
        // Replaces the reference in loginDialog without calling dismissLoginDialog first, unlike
        // showLoginDialog.
        loginDialog = new LoginDialog(action, "app-mobile");
        loginDialog.show();
    }


    /**
     * Checks the cached session with the server and replies under the fixed name
     * "user-tokenlogin". It refuses with 10018, before any request, when there is no cached user,
     * when a vendor response class is present and AccountStateCanToken is false, or when the last
     * login was "app-taptap". A valid token sends no reply itself; the user map waits in
     * loginResultAction for confirmLogin.
     */
    public static void tokenLogin(final Action action) {
        // Only the common params are used; action.extra is not merged into the request.
        Map<String, Object> extra = Utils.getCommonParams();
        UserInfo info = Utils.getObjectByKey("userinfo", UserInfo.class);
        if (info == null) {
            logLoginFailure("app_trylogin", "缓存数据为空");
            UserActionResponse.getInstance().replyActionError("user-tokenlogin", action.getTag(), 10018, StrUtils.getString(10018));
            return;
        }

        // True if any one of the three vendor class names is found by Utils.isSupportClass; logout
        // uses the same check.
        boolean hasVendorResponse = (Utils.isSupportClass("com.lanbero.xiaomi.XiaoMiActionResponse") || Utils.isSupportClass("com.lanbero.vivo.VivoActionResponse") || Utils.isSupportClass("com.lanbero.oppo.OppoActionResponse"));
        if (hasVendorResponse && !AppSDK.getInstance().getAppSDKConfig().AccountStateCanToken) {
            UserActionResponse.getInstance().replyActionError("user-tokenlogin", action.getTag(), 10018, StrUtils.getString(10018));
            return;
        }
        EnvCombSdkInfo lastInfo = Utils.getObjectByKey("sdk_last_info", EnvCombSdkInfo.class);
        if (lastInfo != null && "app-taptap".equals(lastInfo.getLoginTp())) {
            UserActionResponse.getInstance().replyActionError("user-tokenlogin", action.getTag(), 10018, StrUtils.getString(10018));
            return;
        }
        // The body is the common params plus the cached timestamp and package name, wrapped
        // together with the stored login JSON below.
        extra.put("timestamp", info.getTimestamp());
        extra.put("packageName", AppSDK.getInstance().getActContext().getPackageName());
        String jsonMap = Utils.mapToJson(extra);
        // "allInfo" holds the LoginData JSON written by saveLoginCache; requestBodyInfo adds the
        // last login request from buildRequestInfo.
        String allInfo = Utils.getPreString("allInfo");
        // If allInfo cannot be parsed, for example when nothing was saved, the exception is
        // swallowed and jsonMap stays the plain params JSON, so the check is still sent without
        // loginInfo.
        try {
            JSONObject obj = new JSONObject(jsonMap);
            JSONObject loginInfo = new JSONObject(allInfo);
            loginInfo.put("requestBodyInfo", buildRequestInfo());
            obj.put("loginInfo", loginInfo);
            jsonMap = obj.toString();
        } catch (Exception exception) {
        }
        // TokenCheckApi gets the unwrapped params while the body carries the wrapped JSON. The
        // server answers a Boolean, where true means the cached session is still accepted.
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).api(new TokenCheckApi(extra)).body(Utils.encodeBase64(Utils.codeBase64(jsonMap))).request(new OnHttpListener<HttpData<Boolean>>() {
            @Override
            public void onSucceed(HttpData<Boolean> result) {
                if (result != null) {
                    // Each failure branch logs its own reason to sdk_loginfail and replies 10016,
                    // except an explicit false answer, which replies 10100.
                    if (result.getMeta() != null && result.getMeta().getErrCode() != 0) {
                        UserLogin.reportLoginFailure("app_trylogin", "服务端返回错误");
                        UserActionResponse.getInstance().replyActionError("user-tokenlogin", action.getTag(), 10016, StrUtils.getString(10016));
                    } else if (result.getData() != null) {
                        if (result.getData()) {
                            // This info is the cached CombSdkInfo and shadows the outer UserInfo.
                            // The success events and onLoginSuccess run only when it exists, but
                            // loginResultAction is set either way.
                            CombSdkInfo info = Utils.getObjectByKey("sdk_info", CombSdkInfo.class);

                            UserInfo userInfo = Utils.getObjectByKey("userinfo", UserInfo.class);
                            if (info != null) {
                                HashMap<String, Object> params = new HashMap<>();
                                params.put("login_type", "app_trylogin");
                                params.put("is_new", info.getIsNewUser());
                                // Screen width and height in pixels from the current context go
                                // into both success events.
                                DisplayMetrics metrics = AppSDK.getInstance().actContext.getResources().getDisplayMetrics();
                                params.put("widthPixels", metrics.widthPixels);
                                params.put("heightPixels", metrics.heightPixels);
                                // sdk_loginsuccess gets the params alone; sdk_login gets the same
                                // params plus a props map that repeats is_new.
                                HTLogUtils.htLogEvent("sdk_loginsuccess", params, null);

                                HashMap<String, Object> props = new HashMap<>();
                                props.put("is_new", info.getIsNewUser());
                                HTLogUtils.htLogEvent("sdk_login", params, props);
                                onLoginSuccess(action);
                            }

                            Map<String, Object> userMap = Utils.objectToMap(userInfo);
                            // The caller receives this user map only when confirmLogin runs.
                            loginResultAction = new Action(action.action, action.getTag(), userMap);
                        } else {
                            UserLogin.reportLoginFailure("app_trylogin", "token失效");
                            UserActionResponse.getInstance().replyActionError("user-tokenlogin", action.getTag(), 10100, StrUtils.getString(10100));
                        }
                    } else {
                        UserLogin.reportLoginFailure("app_trylogin", "返回数据为空");
                        UserActionResponse.getInstance().replyActionError("user-tokenlogin", action.getTag(), 10016, StrUtils.getString(10016));
                    }
                } else {
                    UserLogin.reportLoginFailure("app_trylogin", "null");
                    UserActionResponse.getInstance().replyActionError("user-tokenlogin", action.getTag(), 10016, StrUtils.getString(10016));
                }
            }

            @Override
            public void onFail(Exception e) {
                UserLogin.reportLoginFailure("app_trylogin", e.getMessage());
                UserActionResponse.getInstance().replyActionError("user-tokenlogin", action.getTag(), 10016, StrUtils.getString(10016));
            }
        });
    }


    /**
     * Visitor login for a device id the caller supplies in extra "udid", instead of the one from
     * Utils.getUDID; if the key is missing, deviceId is sent as null. The common params are not
     * merged with action.extra here, and the callbacks do not touch loggingIn.
     */
    public static void udidVisitorLogin(final Action action) {
        String udid = SafeMap.transformTo(action.extra, "udid", null);
        Map<String, Object> extra = Utils.getCommonParams();
        extra.put("deviceId", udid);
        extra.put("tp", "app-visitor");
        extra.put("oaid", AppSDK.getInstance().getAppSDKConfig().OAID);
        extra.put("packageName", AppSDK.getInstance().getActContext().getPackageName());
        String jsonMap = Utils.mapToJson(extra);
        // Saved under "xxms" so a later token check can include this request body.
        Utils.putPreString("xxms", jsonMap);
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).api(new CodeBookApi(extra)).body(Utils.encodeBase64(Utils.codeBase64(jsonMap))).request(new OnHttpListener<HttpData<LoginData>>() {
            @Override
            public void onSucceed(HttpData<LoginData> result) {
                if (result != null) {
                    LoginData data = result.getData();
                    HttpData.Meta meta = result.getMeta();
                    // A non-zero errCode wins over any data: the code and server message go back
                    // in an Action with a null extra and are shown as a toast.
                    if (meta != null && meta.getErrCode() != 0) {
                        Action errResp = new Action(action.action, action.getTag(), null);
                        errResp.meta = new Action.ActionMeta(meta.getErrCode(), meta.getMessage());
                        UserActionResponse.getInstance().replyAction(errResp);
                        Utils.showShortToast(meta.getMessage());
                    } else if (data != null) {
                        // Same order as the other handlers: cache first, then onLoginSuccess, then
                        // the reply stored for confirmLogin.
                        applyLoginData(data);
                        onLoginSuccess(new Action(action.action, action.getTag(), action.extra));
                        Utils.removeUDID();
                        loginResultAction = new Action(action.action, action.getTag(), Utils.objectToMap(data.getCombUser()));
                    }
                }
            }

            @Override
            public void onFail(Exception e) {
                // Transport failure replies 10107 under the incoming action name.
                UserActionResponse.getInstance().replyActionError(action.action, action.getTag(), 10107, StrUtils.getString(10107));
            }
        });
    }


    /**
     * Shared final step of each successful login. It updates the two cached info objects, chooses
     * GameOriginChannel, tells native code "native-user-login" with the caller's extra, updates
     * the login user properties, posts reportLogin, and closes the dialog when a dialog flow is
     * active.
     */
    public static void onLoginSuccess(Action action) {
        Map<String, Object> extra;

        CombSdkInfo combSdkInfo = Utils.getObjectByKey("sdk_info", CombSdkInfo.class);

        EnvCombSdkInfo envCombSdkInfo = Utils.getObjectByKey("sdk_last_info", EnvCombSdkInfo.class);
        if (combSdkInfo != null) {
            Log.d("UserLogin", "combSdkInfo= " + Utils.objectToJson(combSdkInfo));
            // The new-user flag in sdk_info is cleared and saved after the first success, so later
            // logins of the same cached user are not new.
            if (combSdkInfo.isNewUser()) {
                combSdkInfo.setIsNewUser(false);
                Utils.setObjectByKey("sdk_info", combSdkInfo);
            }
        }
        if (envCombSdkInfo != null) {
            // sdk_last_info wins for the origin channel; sdk_info is used only when no last info
            // is cached.
            AppSDK.getInstance().getAppSDKConfig().GameOriginChannel = envCombSdkInfo.getOriginalChannel();
            // A new user in sdk_last_info triggers one "native-action-applog" with eventType 1 and
            // the login tp. The flag is then cleared and saved, so the event is not sent again.
            if (envCombSdkInfo.getIsNewUser()) {
                HashMap<String, Object> applogParam = new HashMap<>();
                applogParam.put("type", envCombSdkInfo.getLoginTp());
                applogParam.put("eventType", 1);
                Action applogAction = new Action("native-action-applog", 1, applogParam);
                UserActionResponse.getInstance().replyActionToNative(applogAction);

                envCombSdkInfo.setIsNewUser(false);
                Utils.setObjectByKey("sdk_last_info", envCombSdkInfo);
            }
        } else if (combSdkInfo != null)
            AppSDK.getInstance().getAppSDKConfig().GameOriginChannel = combSdkInfo.getOriginalChannel();
        // A null action or null extra sends an empty map, so native code receives a non-null extra
        // on every path.
        if (action != null && action.extra != null) {
            extra = action.extra;
        } else {
            extra = new HashMap<>();
        }
        Action nativeLogin = new Action("native-user-login", 0, extra);
        UserActionResponse.getInstance().replyActionToNative(nativeLogin);


        // Adds 1 to the running sdk_total_login property and stores the time in seconds; for
        // example, 1700000000123 ms becomes 1700000000.
        HTLogUtils.htLogAddUserProperty("sdk_total_login", 1);
        HTLogUtils.htLogSetUserProperty("sdk_last_time", System.currentTimeMillis() / 1000L);
        // Runs after the cache updates above, because it reads sdk_info back from storage.
        reportLogin();

        // The third-party callbacks call onLoginSuccess before they reset loggingIn to false, so
        // their dialog is still dismissed here.
        if (loggingIn) {
            dismissLoginDialog();
        }
    }


    /**
     * Full QQ-type login handler. A non-zero errCode logs the server message to sdk_loginfail,
     * replies the code and message and shows a toast. When data is present it caches the data,
     * logs the success events with login_type "app_QQ", runs onLoginSuccess and stores the user
     * map for confirmLogin.
     */
    public static void qqLogin(final Action action) {
        requestQQLogin(action.extra, new OnHttpListener<HttpData<LoginData>>() {
            @Override
            public void onSucceed(HttpData<LoginData> result) {
                if (result != null) {
                    LoginData data = result.getData();
                    HttpData.Meta meta = result.getMeta();
                    if (meta != null && meta.getErrCode() != 0) {
                        UserLogin.reportLoginFailure("app_QQ", meta.getMessage());
                        Action errResp = new Action(action.action, action.getTag(), null);
                        errResp.meta = new Action.ActionMeta(meta.getErrCode(), meta.getMessage());
                        UserActionResponse.getInstance().replyAction(errResp);
                        Utils.showShortToast(meta.getMessage());
                    } else if (data != null) {
                        applyLoginData(data);
                        // getCombSdkInfo must be non-null here, since is_new is read from it
                        // directly.
                        CombSdkInfo info = data.getCombSdkInfo();
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("login_type", "app_QQ");
                        params.put("is_new", info.getIsNewUser());
                        DisplayMetrics metrics = AppSDK.getInstance().actContext.getResources().getDisplayMetrics();
                        params.put("widthPixels", metrics.widthPixels);
                        params.put("heightPixels", metrics.heightPixels);
                        HTLogUtils.htLogEvent("sdk_loginsuccess", params, null);

                        HashMap<String, Object> props = new HashMap<>();
                        props.put("is_new", info.getIsNewUser());
                        HTLogUtils.htLogEvent("sdk_login", params, props);

                        // The caller's extra, not the server data, goes to native code with
                        // "native-user-login".
                        onLoginSuccess(new Action(action.action, action.getTag(), action.extra));
                        Utils.removeUDID();
                        loginResultAction = new Action(action.action, action.getTag(), Utils.objectToMap(data.getCombUser()));
                    }
                }
                // Reset on every success outcome, including the error-code branch.
                loggingIn = false;
            }

            @Override
            public void onFail(Exception e) {
                UserLogin.reportLoginFailure("app_QQ", e.getMessage());
                UserActionResponse.getInstance().replyActionError(action.action, action.getTag(), 10016, StrUtils.getString(10016));
                loggingIn = false;
            }
        });
    }


    /**
     * Opens the login dialog of the type in extra "dialogType", which defaults to an empty string,
     * after storing isHiddenClose and showOtherLogin in the login config. Every type except
     * "app-one-key-mobile" dismisses the current dialog and shows a new one.
     */
    public static void showLoginDialog(Action action) {
        // Set before any branch, so even the hand-off to native one-key auth counts as an active
        // dialog flow.
        loggingIn = true;
        Map<String, Object> extra = action.extra;
        String dialogType = SafeMap.transformTo(extra, "dialogType", "");
        boolean fromOnekey = SafeMap.transformTo(extra, "fromOnekey", false);
        boolean isHiddenClose = SafeMap.transformTo(extra, "isHiddenClose", false);
        boolean showOtherLogin = SafeMap.transformTo(extra, "showOtherLogin", true);
        AppSDK.getInstance().getLoginConfig().setDialogHiddenClose(isHiddenClose);
        AppSDK.getInstance().getLoginConfig().setShowOtherLoginView(showOtherLogin);
        // Example: dialogType "app-one-key-mobile" with fromOnekey false and isOneKeyInited false
        // goes to the last branch; with fromOnekey true the one-key dialog is shown here whatever
        // the init state.
        if (dialogType.equals("app-one-key-mobile")) {
            if (fromOnekey) {
                dismissLoginDialog();
                loginDialog = new LoginDialog(action, dialogType);
                loginDialog.show();
            } else if (AppSDK.getInstance().getSdkConfig().isOneKeyInited) {
                // When one-key is initialised, native code starts one-key auth with the caller's
                // full extra and tag, and no dialog opens here.
                UserActionResponse.getInstance().replyActionToNative("native-start-onekey-auth", action.getTag(), extra);
            } else {
                // One-key login not ready: fall back to the mobile login dialog
                HashMap<String, Object> dialogExtra = new HashMap<>();
                dialogExtra.put("dialogType", "app-mobile");
                dialogExtra.put("isHiddenClose", isHiddenClose);
                dialogExtra.put("showOtherLogin", showOtherLogin);
                // The new action keeps the original tag, so the answer still reaches the same
                // caller; only the three keys set above are forwarded and any other key in extra
                // is dropped.
                Action reAction = new Action("user_login_show_dialog", action.getTag(), dialogExtra);
                // Sent back in through sendActionFromNative.
                AppSDK.getInstance().sendActionFromNative(reAction);
            }
        } else {
            dismissLoginDialog();
            loginDialog = new LoginDialog(action, dialogType);
            loginDialog.show();
        }
    }


    /**
     * Replies "send_verify_code" success only when meta is present with errCode 0. A missing meta,
     * a non-zero code, a null result or a transport failure all reply 10019.
     */
    public static void sendVerifyCode(final Action action) {
        requestVerifyCode(action.extra, new OnHttpListener<HttpData<ResultData>>() {
            @Override
            public void onSucceed(HttpData<ResultData> result) {
                if (result != null) {
                    HttpData.Meta meta = result.getMeta();
                    if (meta != null && meta.getErrCode() == 0) {
                        UserActionResponse.getInstance().replyActionSuccess("send_verify_code", action.getTag());
                    } else {
                        UserActionResponse.getInstance().replyActionError("send_verify_code", action.getTag(), 10019, StrUtils.getString(10019));
                    }
                } else {
                    UserActionResponse.getInstance().replyActionError("send_verify_code", action.getTag(), 10019, StrUtils.getString(10019));
                }
            }

            @Override
            public void onFail(Exception e) {
                UserActionResponse.getInstance().replyActionError("send_verify_code", action.getTag(), 10019, StrUtils.getString(10019));
            }
        });
    }

    public static void requestVerifyCode(Map<String, Object> extra, OnHttpListener<HttpData<ResultData>> listener) {
        Map<String, Object> params = Utils.getCommonParams(extra);
        // Adds limit true to the merged common params and posts them as a JSON body, without the
        // codeBase64/encodeBase64 wrapping or the "xxms" save the login requests use.
        params.put("limit", Boolean.TRUE);
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).api(new SendVerifyCodeApi()).json(params).request(listener);
    }

    /**
     * Fetches the user icon, user name and encrypted user data for the "code" in extra, and signs
     * the request with an MD5 over fixed fields.
     */
    public static void syncWeChatUserInfo(final Action action) {
        String code = SafeMap.transformTo(action.extra, "code", "");
        long timestamp = System.currentTimeMillis() / 1000L;
        String packageName = AppSDK.getInstance().getActContext().getPackageName();
        String gameId = AppSDK.getInstance().getAppSDKConfig().GameID;
        Map<String, Object> params = new HashMap<>();
        CombSdkInfo sdkInfo = Utils.getObjectByKey("sdk_info", CombSdkInfo.class);
        // With no cached sdk_info, uniqueId is the empty string in both the signed text and the
        // params.
        String uniqueId = (sdkInfo != null) ? sdkInfo.getUniqueId() : "";
        StringBuilder builder = new StringBuilder();
        builder.append("gameId=");
        builder.append(gameId);
        builder.append("&uniqueId=");
        builder.append(uniqueId);
        builder.append("&packageName=");
        builder.append(packageName);
        builder.append("&code=");
        builder.append(code);
        builder.append("&timestamp=");
        builder.append(timestamp);
        builder.append("&salt=");
        builder.append("YOUR_SIGN_SALT");
        // MD5 of the fields joined in a fixed order, ending with the salt. For example, gameId=g1,
        // uniqueId=u1, packageName=p, code=c and timestamp=1700000000 give
        // "gameId=g1&uniqueId=u1&packageName=p&code=c&timestamp=1700000000&salt=YOUR_SIGN_SALT".
        // The params below must carry the same values, and the timestamp is in seconds.
        String sign = Utils.stringToMd5(builder.toString());
        params.put("tp", "app-we");
        params.put("gameId", gameId);
        params.put("uniqueId", uniqueId);
        // alias is sent empty and is not part of the signed text.
        params.put("alias", "");
        params.put("timestamp", timestamp);
        params.put("packageName", packageName);
        params.put("code", code);
        params.put("sign", sign);
        String jsonMap = Utils.mapToJson(params);
        // The body is the plain JSON here, unlike the wrapped bodies of the login requests.
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).body(jsonMap).api(new WXUserInfoApi(params)).request(new OnHttpListener<HttpData<WXUserInfo>>() {
            @Override
            public void onSucceed(HttpData<WXUserInfo> userInfoHttpData) {
                // errCode 0 sends the three fields back under "sdk-sync-wx-userinfo"; any other
                // code is passed through with the server message.
                if (userInfoHttpData.getMeta().getErrCode() == 0) {
                    WXUserInfo wxInfo = userInfoHttpData.getData();
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("userIcon", wxInfo.getUserIcon());
                    params.put("userName", wxInfo.getUserName());
                    params.put("encryptUserData", wxInfo.getEncryptUserData());
                    UserActionResponse.getInstance().replyAction("sdk-sync-wx-userinfo", action.getTag(), params);
                } else {
                    UserActionResponse.getInstance().replyActionError("sdk-sync-wx-userinfo", action.getTag(), userInfoHttpData.getMeta().getErrCode(), userInfoHttpData.getMeta().getMessage());
                }
            }

            @Override
            public void onFail(Exception e) {
                // A transport failure replies -1 with the exception message.
                UserActionResponse.getInstance().replyActionError("sdk-sync-wx-userinfo", action.getTag(), -1, e.getMessage());
            }
        });
    }

    /**
     * Full handler for the login type built by requestWeChatLogin, so a tp already in extra is
     * kept. Besides the shared success steps, it logs from_app and app_state, read from extra
     * "appFrom" and "state" with empty-string defaults.
     */
    public static void weChatLogin(final Action action) {
        final Map<String, Object> extra = action.extra;
        OnHttpListener<HttpData<LoginData>> listener = new OnHttpListener<HttpData<LoginData>>() {
            @Override
            public void onSucceed(HttpData<LoginData> result) {
                if (result != null) {
                    LoginData data = result.getData();
                    HttpData.Meta meta = result.getMeta();
                    if (meta != null && meta.getErrCode() != 0) {
                        UserLogin.reportLoginFailure("app_wechat", meta.getMessage());
                        Action errResp = new Action(action.action, action.getTag(), null);
                        errResp.meta = new Action.ActionMeta(meta.getErrCode(), meta.getMessage());
                        UserActionResponse.getInstance().replyAction(errResp);
                        Utils.showShortToast(meta.getMessage());
                    } else if (data != null) {
                        UserLogin.applyLoginData(data);
                        CombSdkInfo info = data.getCombSdkInfo();
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("login_type", "app_wechat");
                        params.put("is_new", info.getIsNewUser());
                        // Read from the final extra captured above, which is the same map sent in
                        // the request.
                        params.put("from_app", SafeMap.transformTo(extra, "appFrom", ""));
                        params.put("app_state", SafeMap.transformTo(extra, "state", ""));
                        DisplayMetrics metrics = AppSDK.getInstance().actContext.getResources().getDisplayMetrics();
                        params.put("widthPixels", metrics.widthPixels);
                        params.put("heightPixels", metrics.heightPixels);
                        HTLogUtils.htLogEvent("sdk_loginsuccess", params, null);
                        HashMap<String, Object> props = new HashMap<>();
                        props.put("is_new", info.getIsNewUser());
                        HTLogUtils.htLogEvent("sdk_login", params, props);
                        // onLoginSuccess runs before loggingIn is reset, so the dialog is closed.
                        onLoginSuccess(new Action(action.action, action.getTag(), action.extra));
                        Utils.removeUDID();
                        loginResultAction = new Action(action.action, action.getTag(), Utils.objectToMap(data.getCombUser()));
                    }
                }
                loggingIn = false;
            }

            @Override
            public void onFail(Exception e) {
                UserLogin.reportLoginFailure("app_wechat", e.getMessage());
                UserActionResponse.getInstance().replyActionError(action.action, action.getTag(), 10016, StrUtils.getString(10016));
                loggingIn = false;
            }
        };
        // The listener is built first and then passed in, so both callbacks see the same extra map
        // that the request sent.
        requestWeChatLogin(extra, listener);
    }

    /**
     * The one call the login callbacks use to store LoginData; it passes the data to
     * saveLoginCache.
     */
    public static void applyLoginData(LoginData data) {
        saveLoginCache(data);
    }


    /**
     * Used inside the callbacks to send the sdk_loginfail event through logLoginFailure.
     */
    public static void reportLoginFailure(String loginType, String reason) {
        logLoginFailure(loginType, reason);
    }


    /**
     * Sets no tp; the login type comes from whatever extra carries. Unlike the other builders it
     * posts plain JSON, does not save "xxms", and sends nothing if getCommonParams returns null,
     * in which case the listener is never called.
     */
    public static void requestVisitorLoginWithParams(Map<String, Object> extra, OnHttpListener<HttpData<LoginData>> listener) {
        Map<String, Object> params = Utils.getCommonParams(extra);
        if (params != null) {
            params.put("deviceId", Utils.getUDID());
            params.put("oaid", AppSDK.getInstance().getAppSDKConfig().OAID);
            params.put("packageName", AppSDK.getInstance().getActContext().getPackageName());
            String jsonMap = Utils.mapToJson(params);
            EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).api(new CodeBookApi(params)).json(jsonMap).request(listener);
        }
    }

    /**
     * Builds a mobile login with tp "app-mobile", device id and OAID, saves "xxms" and posts the
     * wrapped body; what happens on success or failure is left to the caller's listener.
     */
    public static void requestMobileLogin(Map<String, Object> extra, OnHttpListener<HttpData<LoginData>> listener) {
        Map<String, Object> params = Utils.getCommonParams(extra);
        params.put("tp", "app-mobile");
        params.put("deviceId", Utils.getUDID());
        params.put("oaid", AppSDK.getInstance().getAppSDKConfig().OAID);
        String jsonMap = Utils.mapToJson(params);
        Utils.putPreString("xxms", jsonMap);
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).body(Utils.encodeBase64(Utils.codeBase64(jsonMap))).api(new CodeBookApi(params)).request(listener);
    }

    //实名制
    public static void handleRealNameResult(Action action) {
        // Does nothing when meta is null; a non-zero errCode only writes a debug log.
        if (action.meta != null) {
            if (action.meta.errCode == 0) {
                Map<String, Object> params = action.extra;
                boolean realNameOtherGame = SafeMap.transformTo(params, "realNameOtherGame", false);
                boolean isReal = SafeMap.transformTo(params, "realName", false);
                // Example: realName true with realNameOtherGame false shows the real-name auth
                // screen with its close button hidden; realName false with realNameOtherGame false
                // reports success directly; realNameOtherGame true always reports success, shows
                // the notice and updates the cache.
                if (isReal && !realNameOtherGame) {
                    HashMap<String, Object> envParams = new HashMap<>();
                    envParams.put("isHiddenClose", Boolean.TRUE);
                    UserActionResponse.getInstance().replyActionToNative("native-show-real-name-auth", action.getTag(), envParams);
                } else {
                    // Reports "real-name-success" to native code before any notice or cache
                    // update.
                    Action realReply = new Action("real-name-success", 0);
                    UserActionResponse.getInstance().replyActionToNative(realReply);
                    if (realNameOtherGame) {
                        Action showDialogAction = new Action("native-show-dialog", 1);
                        showDialogAction.extra = new HashMap<>();

                        // The notice text includes the company name from the R.string.companyName
                        // resource.
                        showDialogAction.extra.put("message", "您的实名信息已存在于" + AppSDK.getInstance().actContext.getString(R.string.companyName) + "平台的账号实名库，目前可以正常登录示例乐园进行体验，请确认");
                        showDialogAction.extra.put("title", "提示");
                        UserActionResponse.getInstance().replyActionToNative(showDialogAction);

                        CombSdkInfo info = Utils.getObjectByKey("sdk_info", CombSdkInfo.class);
                        String birthday = SafeMap.transformTo(params, "birthday", "");
                        if (info != null) {
                            // An empty birthday keeps the cached one; the real-name flag is set
                            // true either way. sdk_info and sdk_last_info are updated in the same
                            // way.
                            if (!TextUtils.isEmpty(birthday)) {
                                info.setBirthday(birthday);
                            }
                            info.setRealName(true);
                            Utils.setObjectByKey("sdk_info", info);
                        }
                        EnvCombSdkInfo lastInfo = Utils.getObjectByKey("sdk_last_info", EnvCombSdkInfo.class);
                        if (lastInfo != null) {
                            if (!TextUtils.isEmpty(birthday)) {
                                lastInfo.setBirthday(birthday);
                            }
                            lastInfo.setRealName(true);
                            Utils.setObjectByKey("sdk_last_info", lastInfo);
                        }
                    }
                    // Reached on every path of this else, so the heartbeat starts after every
                    // success outcome.
                    Action startHeartBeat = new Action("native-start-heart-beat", 0);
                    UserActionResponse.getInstance().replyActionToNative(startHeartBeat);
                }
            } else {
                Log.d("UserLogin", "请求实名认证配置出错");
            }
        }
    }

    /**
     * Success step for a mobile login. It stores a "user_login_show_dialog" reply carrying the
     * caller's original params and tag, so confirmLogin later returns those params rather than the
     * user map that the other flows store. The same action goes to onLoginSuccess, so native code
     * also gets originParams.
     */
    public static void onMobileLoginSuccess(LoginData result, int tag, Map<String, Object> originParams) {
        loginResultAction = new Action("user_login_show_dialog", tag, originParams);
        // Cached before onLoginSuccess, which reads the cache back.
        saveLoginCache(result);
        // getCombSdkInfo must be non-null, since is_new is read from it directly.
        CombSdkInfo info = result.getCombSdkInfo();
        HashMap<String, Object> params = new HashMap<>();
        params.put("login_type", "app_mobile");
        params.put("is_new", info.getIsNewUser());
        DisplayMetrics metrics = AppSDK.getInstance().actContext.getResources().getDisplayMetrics();
        params.put("widthPixels", metrics.widthPixels);
        params.put("heightPixels", metrics.heightPixels);
        HTLogUtils.htLogEvent("sdk_loginsuccess", params, null);
        HashMap<String, Object> props = new HashMap<>();
        props.put("is_new", info.getIsNewUser());
        HTLogUtils.htLogEvent("sdk_login", params, props);
        onLoginSuccess(loginResultAction);
        Utils.removeUDID();
    }

    /**
     * Writes the whole LoginData as fastjson text under "allInfo"; if serialisation throws, the
     * old value stays. Then it stores the user as "userinfo" and the combined info as "sdk_info",
     * and sets the platform id to its uniqueId, so getCombSdkInfo must be non-null. sdk_last_info
     * is written on both branches, so it is present after every call that completes.
     */
    public static void saveLoginCache(LoginData data) {
        try {
            String jsonStr = JSON.toJSONString(data);
            Utils.putPreString("allInfo", jsonStr);
        } catch (Exception exception) {
        }
        Utils.setObjectByKey("userinfo", data.getCombUser());
        Utils.setObjectByKey("sdk_info", data.getCombSdkInfo());
        AppSDK.getInstance().getUserMessage().setPlatformId(data.getCombSdkInfo().getUniqueId());
        if (data.getEnvCombSdkInfo() == null) {
            Log.d("UserLogin", "getEnvCombSdkInfo=null");
            // Without env info in the response, a new EnvCombSdkInfo is filled from the six
            // matching sdk_info fields.
            EnvCombSdkInfo info = new EnvCombSdkInfo();
            info.setRealName(data.getCombSdkInfo().isRealName());
            info.setBirthday(data.getCombSdkInfo().getBirthday());
            info.setLoginTp(data.getCombSdkInfo().getLoginTp());
            info.setIsNewUser(data.getCombSdkInfo().getIsNewUser());
            info.setUniqueId(data.getCombSdkInfo().getUniqueId());
            info.setOriginalChannel(data.getCombSdkInfo().getOriginalChannel());
            Utils.setObjectByKey("sdk_last_info", info);
        } else {
            Log.d("UserLogin", "getEnvCombSdkInfo not null");
            Utils.setObjectByKey("sdk_last_info", data.getEnvCombSdkInfo());
        }
    }

    /**
     * Posts the device id, uniqueId, real-name flag and birthday from the cached sdk_info to
     * PostPhoneMessageApi; both outcomes are only logged. Afterwards it hands "sdk-get-userId"
     * with the uniqueId back to the caller through ActionCenter.
     */
    public static void reportLogin() {
        Map<String, Object> params = Utils.getCommonParams();
        CombSdkInfo sdkInfo = Utils.getObjectByKey("sdk_info", CombSdkInfo.class);
        if (sdkInfo != null) {

            // Uses getDeviceID, not the getUDID value that the login requests send.
            params.put("deviceId", Utils.getDeviceID());
            params.put("uniqueId", sdkInfo.getUniqueId());
            params.put("isRealName", sdkInfo.isRealName());
            params.put("birthday", sdkInfo.getBirthday());
            String jsonMap = Utils.mapToJson(params);
            EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).json(jsonMap).api(new PostPhoneMessageApi()).request(new OnHttpListener<HttpData<String>>() {
                @Override
                public void onSucceed(HttpData<String> stringHttpData) {
                    Log.d("UserLogin", "ReportLogin Succeess");
                }

                @Override
                public void onFail(Exception e) {
                    Log.e("UserLogin", "ReportLogin Fail");
                }
            });
        }
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("userId", sdkInfo.getUniqueId());
        Action action = new Action("sdk-get-userId", 2, extra);
        // The uniqueId goes to the caller through ActionCenter, not through UserActionResponse.
        ActionCenter.getInstance().responseActionToCaller(action);
    }

    /**
     * Visitor login with tp "app-visitor" and a device id from Utils.createUDID, while the other
     * builders use getUDID; no caller extra is merged. It saves "xxms" before posting the wrapped
     * body, and logs the JSON and the encoded body at debug level.
     */
    public static void requestVisitorLogin(OnHttpListener<HttpData<LoginData>> listener) {
        Map<String, Object> params = Utils.getCommonParams();
        params.put("tp", "app-visitor");
        params.put("deviceId", Utils.createUDID());
        String jsonMap = Utils.mapToJson(params);

        Log.d("UserLogin", "visitor tmp=" + jsonMap);
        Utils.putPreString("xxms", jsonMap);
        String body = Utils.encodeBase64(Utils.codeBase64(jsonMap));
        Log.d("UserLogin", "visitor body=" + body);


        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).body(body).api(new CodeBookApi(params)).request(listener);
    }

    /**
     * Acts only when no vendor response class is present; otherwise nothing is sent and no reply
     * is made. It clears the three cached objects, logs "sdk_logoutl" with the device id, tells
     * native code "native-user-logout" and replies success to the caller 1000 ms later.
     */
    public static void logout(Action action) {
        boolean hasVendorResponse = (Utils.isSupportClass("com.lanbero.xiaomi.XiaoMiActionResponse") || Utils.isSupportClass("com.lanbero.vivo.VivoActionResponse") || Utils.isSupportClass("com.lanbero.oppo.OppoActionResponse"));

        if (!hasVendorResponse) {
            String did = Utils.getDeviceID();
            // Only these three keys are removed; the "allInfo" and "xxms" preferences stay.
            Utils.removeObjectByKey("userinfo");
            Utils.removeObjectByKey("sdk_info");
            Utils.removeObjectByKey("sdk_last_info");
            HashMap<String, Object> params = new HashMap<>();
            params.put("dId", did);
            HTLogUtils.htLogEvent("sdk_logoutl", params, null);
            UserActionResponse.getInstance().replyActionToNative("native-user-logout", action.getTag(), params);
            // new Handler() binds to the calling thread's Looper, so logout must run on a thread
            // that has one, such as the main thread.
            new Handler().postDelayed(() -> UserActionResponse.getInstance().replyActionSuccess(action.action, action.getTag(), null), 1000L);
        }
    }

    /**
     * Sends sdk_loginfail with the login type and the reason in login_callback.
     */
    public static void logLoginFailure(String loginType, String reason) {
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("login_type", loginType);
        params.put("login_callback", reason);
        HTLogUtils.htLogEvent("sdk_loginfail", params, null);
    }

    /**
     * Returns the last login request saved under "xxms", with the current ipv6 value added. If
     * nothing is saved it falls back to the common params alone, and any JSON error returns an
     * empty object, so the result is never null.
     */
    public static JSONObject buildRequestInfo() {
        try {
            String allInfo = Utils.getPreString("xxms");
            if (TextUtils.isEmpty(allInfo)) {
                return new JSONObject(Utils.mapToJson(Utils.getCommonParams()));
            }
            JSONObject jsonObject = new JSONObject(allInfo);
            jsonObject.put("ipv6", AppSDK.getInstance().getAppSDKConfig().ipV6);
            return jsonObject;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Generic builder: loginType overwrites any tp in extra, the device id is added, and the JSON
     * is saved under "xxms" before the wrapped body is posted.
     */
    public static void requestLoginByType(String loginType, Map<String, Object> extra, OnHttpListener<HttpData<LoginData>> listener) {
        Map<String, Object> params = Utils.getCommonParams(extra);
        params.put("tp", loginType);
        params.put("deviceId", Utils.getUDID());
        String jsonMap = Utils.mapToJson(params);
        Utils.putPreString("xxms", jsonMap);
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).body(Utils.encodeBase64(Utils.codeBase64(jsonMap))).api(new CodeBookApi(params)).request(listener);
    }

    /**
     * Does nothing when no dialog is held; setting the field to null lets the next show build a
     * fresh dialog.
     */
    public static void dismissLoginDialog() {
        if (loginDialog != null) {
            loginDialog.dismiss();
            loginDialog = null;
        }
    }

    /**
     * Silent counterpart of tokenLogin, called from autoLogin. It sends the same wrapped
     * token-check body, but every failure, including a missing cached user, opens the login dialog
     * instead of replying an error. A valid token with cached sdk_info logs the success events and
     * stores the user map in loginResultAction before onLoginSuccess, and sends no reply until
     * confirmLogin.
     */
    public static void tryLogin(final Action action) {
        UserInfo info = Utils.getObjectByKey("userinfo", UserInfo.class);
        Map<String, Object> extra = Utils.getCommonParams();
        if (info == null) {
            showLoginDialog(action);
            return;
        }

        extra.put("timestamp", info.getTimestamp());
        extra.put("packageName", AppSDK.getInstance().getActContext().getPackageName());
        String allInfo = Utils.getPreString("allInfo");
        String jsonMap = Utils.mapToJson(extra);
        // As in tokenLogin, a parse failure of allInfo leaves the plain params JSON as the body.
        try {
            JSONObject obj = new JSONObject(jsonMap);
            JSONObject loginInfo = new JSONObject(allInfo);
            loginInfo.put("requestBodyInfo", buildRequestInfo());
            obj.put("loginInfo", loginInfo);
            jsonMap = obj.toString();
        } catch (Exception exception) {
        }
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).api(new TokenCheckApi(extra)).body(Utils.encodeBase64(Utils.codeBase64(jsonMap))).request(new OnHttpListener<HttpData<Boolean>>() {
            @Override
            public void onSucceed(HttpData<Boolean> result) {
                if (result != null) {
                    if (result.getMeta() != null && result.getMeta().getErrCode() != 0) {
                        UserLogin.showLoginDialog(action);
                    } else if (result.getData() != null) {
                        if (result.getData()) {
                            CombSdkInfo info = Utils.getObjectByKey("sdk_info", CombSdkInfo.class);

                            UserInfo userInfo = Utils.getObjectByKey("userinfo", UserInfo.class);
                            // Unlike tokenLogin, a missing sdk_info here also opens the dialog,
                            // and loginResultAction is set only when sdk_info exists.
                            if (info != null) {
                                HashMap<String, Object> params = new HashMap<>();
                                params.put("login_type", "app_trylogin");
                                params.put("is_new", info.getIsNewUser());
                                DisplayMetrics metrics = AppSDK.getInstance().actContext.getResources().getDisplayMetrics();
                                params.put("widthPixels", metrics.widthPixels);
                                params.put("heightPixels", metrics.heightPixels);
                                HTLogUtils.htLogEvent("sdk_loginsuccess", params, null);
                                HashMap<String, Object> props = new HashMap<>();
                                props.put("is_new", info.getIsNewUser());
                                HTLogUtils.htLogEvent("sdk_login", params, props);
                                Map<String, Object> userMap = Utils.objectToMap(userInfo);
                                loginResultAction = new Action(action.action, action.getTag(), userMap);
                                onLoginSuccess(action);
                            } else {
                                UserLogin.showLoginDialog(action);
                            }
                        } else {
                            UserLogin.showLoginDialog(action);
                        }
                    } else {
                        UserLogin.showLoginDialog(action);
                    }
                } else {
                    UserLogin.showLoginDialog(action);
                }
            }

            @Override
            public void onFail(Exception e) {
                // Network failures also fall back to the dialog, so the user can still log in by
                // hand.
                UserLogin.showLoginDialog(action);
            }
        });
    }

    /**
     * loginTp is the tp sent to the server, while loginType is only the label in the log events.
     * For example, loginTp "app-douyin" with loginType "app_douyin" posts tp "app-douyin" and logs
     * login_type "app_douyin".
     */
    public static void loginByThirdParty(final String loginTp, final String loginType, final Action action) {
        requestLoginByType(loginTp, action.extra, new OnHttpListener<HttpData<LoginData>>() {
            @Override
            public void onSucceed(HttpData<LoginData> result) {
                if (result != null) {
                    LoginData data = result.getData();
                    HttpData.Meta meta = result.getMeta();
                    // A non-zero code logs loginType with the server message, replies the code
                    // under the incoming action name and shows a toast.
                    if (meta != null && meta.getErrCode() != 0) {
                        UserLogin.reportLoginFailure(loginType, meta.getMessage());
                        Action errResp = new Action(action.action, action.getTag(), null);
                        errResp.meta = new Action.ActionMeta(meta.getErrCode(), meta.getMessage());
                        UserActionResponse.getInstance().replyAction(errResp);
                        Utils.showShortToast(meta.getMessage());
                    } else if (data != null) {
                        applyLoginData(data);
                        CombSdkInfo info = data.getCombSdkInfo();
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("login_type", loginType);
                        params.put("is_new", info.getIsNewUser());
                        DisplayMetrics metrics = AppSDK.getInstance().actContext.getResources().getDisplayMetrics();
                        params.put("widthPixels", metrics.widthPixels);
                        params.put("heightPixels", metrics.heightPixels);
                        HTLogUtils.htLogEvent("sdk_loginsuccess", params, null);

                        HashMap<String, Object> props = new HashMap<>();
                        props.put("is_new", info.getIsNewUser());
                        HTLogUtils.htLogEvent("sdk_login", params, props);

                        // onLoginSuccess gets the caller's extra, and the user map is stored
                        // afterwards for confirmLogin.
                        onLoginSuccess(new Action(action.action, action.getTag(), action.extra));
                        Utils.removeUDID();
                        loginResultAction = new Action(action.action, action.getTag(), Utils.objectToMap(data.getCombUser()));

                        // A successful "app-douyin" login sets the "douyin_min" boolean preference
                        // to true; other types leave it unchanged.
                        if ("app-douyin".equals(loginTp)) {
                            Utils.putPreBoolean("douyin_min", true);
                        }
                    }
                }
                // Reset on every success outcome, after onLoginSuccess has dismissed the dialog.
                loggingIn = false;
            }

            @Override
            public void onFail(Exception e) {
                UserLogin.reportLoginFailure(loginType, e.getMessage());
                UserActionResponse.getInstance().replyActionError(action.action, action.getTag(), 10016, StrUtils.getString(10016));
                loggingIn = false;
            }
        });
    }

    /**
     * Visitor login that answers under the fixed name "user-visitorlogin" rather than the incoming
     * action name. Here onLoginSuccess and loginResultAction come before the success events, and
     * neither callback touches loggingIn.
     */
    public static void guestLogin(final Action action) {
        UserLogin.requestVisitorLogin(new OnHttpListener<HttpData<LoginData>>() {
            @Override
            public void onSucceed(HttpData<LoginData> result) {
                if (result != null) {
                    HttpData.Meta meta = result.getMeta();
                    LoginData data = result.getData();
                    if (meta != null && meta.getErrCode() != 0) {
                        UserLogin.reportLoginFailure("app_tourist", meta.getMessage());
                        // The error reply has a null extra, so only the error meta reaches the
                        // caller.
                        Action responseAction = new Action("user-visitorlogin", action.getTag(), null);

                        responseAction.meta = new Action.ActionMeta(meta.getErrCode(), meta.getMessage());
                        UserActionResponse.getInstance().replyAction(responseAction);
                        Utils.showShortToast(meta.getMessage());
                    } else {
                        if (data != null) {
                            UserLogin.applyLoginData(data);
                            CombSdkInfo info = data.getCombSdkInfo();

                            // native-user-login gets the caller's extra under the fixed name.
                            Action responseAction = new Action("user-visitorlogin", action.getTag(), action.extra);
                            UserLogin.onLoginSuccess(responseAction);

                            UserLogin.loginResultAction = new Action("user-visitorlogin", action.getTag(), Utils.objectToMap(data.getCombUser()));

                            HashMap<String, Object> params = new HashMap<>();
                            params.put("login_type", "app_tourist");
                            params.put("is_new", info.getIsNewUser());
                            DisplayMetrics metrics = AppSDK.getInstance().actContext.getResources().getDisplayMetrics();
                            params.put("widthPixels", metrics.widthPixels);
                            params.put("heightPixels", metrics.heightPixels);
                            HTLogUtils.htLogEvent("sdk_loginsuccess", params, null);

                            HashMap<String, Object> props = new HashMap<>();
                            props.put("is_new", info.getIsNewUser());
                            HTLogUtils.htLogEvent("sdk_login", params, props);
                        } else {
                            // Null data and a null result both log the reason "null" and reply
                            // 10016.
                            UserLogin.reportLoginFailure("app_tourist", "null");
                            UserActionResponse.getInstance().replyActionError("user-visitorlogin", action.getTag(), 10016, StrUtils.getString(10016));
                        }
                    }
                } else {
                    UserLogin.reportLoginFailure("app_tourist", "null");
                    UserActionResponse.getInstance().replyActionError("user-visitorlogin", action.getTag(), 10016, StrUtils.getString(10016));
                }
            }

            @Override
            public void onFail(Exception e) {
                UserLogin.reportLoginFailure("app_tourist", e.getMessage());
                UserActionResponse.getInstance().replyActionError("user-visitorlogin", action.getTag(), 10016, StrUtils.getString(10016));
            }
        });
    }

    /**
     * Visitor login through requestVisitorLogin. Server errors reply under the incoming action
     * name, while the stored result uses "user-visitorlogin"; the success callback does not touch
     * loggingIn.
     */
    public static void touristLogin(final Action action) {
        requestVisitorLogin(new OnHttpListener<HttpData<LoginData>>() {
            @Override
            public void onSucceed(HttpData<LoginData> result) {
                if (result != null) {
                    LoginData data = result.getData();
                    HttpData.Meta meta = result.getMeta();
                    if (meta != null && meta.getErrCode() != 0) {
                        UserLogin.reportLoginFailure("app_tourist", meta.getMessage());
                        Action errResp = new Action(action.action, action.getTag(), null);
                        errResp.meta = new Action.ActionMeta(meta.getErrCode(), meta.getMessage());
                        UserActionResponse.getInstance().replyAction(errResp);
                        Utils.showShortToast(meta.getMessage());
                    } else if (data != null) {
                        applyLoginData(data);
                        CombSdkInfo info = data.getCombSdkInfo();
                        onLoginSuccess(new Action(action.action, action.getTag(), action.extra));
                        // The name stored for confirmLogin is "user-visitorlogin", not the
                        // incoming action name.
                        loginResultAction = new Action("user-visitorlogin", action.getTag(), Utils.objectToMap(data.getCombUser()));


                        HashMap<String, Object> params = new HashMap<>(4);

                        params.put("login_type", "app_tourist");
                        params.put("is_new", info.getIsNewUser());
                        DisplayMetrics metrics = AppSDK.getInstance().actContext.getResources().getDisplayMetrics();
                        params.put("widthPixels", metrics.widthPixels);
                        params.put("heightPixels", metrics.heightPixels);
                        HTLogUtils.htLogEvent("sdk_loginsuccess", params, null);

                        HashMap<String, Object> props = new HashMap<>();
                        props.put("is_new", info.getIsNewUser());
                        HTLogUtils.htLogEvent("sdk_login", params, props);
                    }
                }
            }

            @Override
            public void onFail(Exception e) {
                UserLogin.reportLoginFailure("app_tourist", e.getMessage());
                // loggingIn picks the channel: with a dialog flow active, only a toast is shown;
                // otherwise error 10016 is replied under "user_login_show_dialog" with the
                // original tag.
                if (UserLogin.loggingIn) {
                    Utils.showToast("游客登录失败,请检查网络");
                } else {
                    UserActionResponse.getInstance().replyActionError("user_login_show_dialog", action.getTag(), 10016, StrUtils.getString(10016));
                }
            }
        });
    }
}
