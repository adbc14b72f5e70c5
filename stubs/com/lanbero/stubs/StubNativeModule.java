// Stand-in for the native modules beside the SDK (sign-in: WeChat, QQ, one-key phone auth, oppo, vivo, xiaomi, Facebook; real-name; billing: WeChat Pay, Alipay, PayPal), for local runs and tests.
package com.lanbero.stubs;

import android.os.Handler;
import android.os.Looper;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.beans.CombSdkInfo;
import com.lanbero.gamesdk.common.utils.StrUtils;
import com.lanbero.gamesdk.common.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers the native requests that the SDK sends, later on the main thread, as the native modules
 * would. The example host and the tests register it after AppSDK init.
 */
public class StubNativeModule extends ActionResponse {
    /** Sign-in requests and their replies; a code is made from the request for the code requests. */
    private static final String[][] LOGIN_REPLIES = {
            {"native-wx-getcode", "native-reply-wx-getcode", "wx"},
            {"native-req-action-qq-login-code", "native-reply-action-qq-login-code", "qq"},
            {"native-start-onekey-auth", "native-reply-start-onekey-auth", "onekey"},
            {"native-oppo-getcode", "native-reply-oppo-getcode", "oppo"},
            {"native-vivo-getcode", "native-reply-vivo-getcode", "vivo"},
            {"native-xiaomi-getcode", "native-reply-xiaomi-getcode", "xiaomi"},
            {"native-user-facebook-login-req", "native-user-facebook-login-reply", "fb"},
            {"sdk-get-oppo-info-try-req", "sdk-get-oppo-info-try-reply", null},
            {"sdk-get-vivo-info-try-req", "sdk-get-vivo-info-try-reply", null},
            {"sdk-get-xiaomi-info-try-req", "sdk-get-xiaomi-info-try-reply", null},
    };
    /** Users that passed the stand-in real-name check, by uniqueId. */
    private final Set<String> realNamed = new HashSet<>();

    public StubNativeModule() throws SingletonException {
    }

    @Override
    public void registerAction() {
        registerLogin();
        registerBilling();
    }

    @Override
    public void onNativeAction(Action act) {
        loginAction(act);
        answerBilling(act);
    }

    private void answer(String name, int tag, Map<String, Object> extra, Action.ActionMeta meta) {
        Action reply = new Action(name, tag, extra);
        reply.meta = meta;
        new Handler(Looper.getMainLooper()).post(() -> replyActionToNative(reply));
    }

    // Sign-in and real-name modules.

    private void registerLogin() {
        for (String[] login : LOGIN_REPLIES) {
            ActionCenter.getInstance().addAction(login[0], this);
        }
        ActionCenter.getInstance().addAction("native-user-login", this);
        ActionCenter.getInstance().addAction("native-show-real-name-auth", this);
        // The one-key module is ready once it is registered.
        AppSDK.getInstance().getSdkConfig().isOneKeyInited = true;
    }

    private void loginAction(Action act) {
        Map<String, Object> extra = act.extra == null ? new HashMap<>() : new HashMap<>(act.extra);
        CombSdkInfo info = Utils.getObjectByKey("sdk_info", CombSdkInfo.class);
        for (String[] login : LOGIN_REPLIES) {
            if (login[0].equals(act.action)) {
                if (login[2] != null) {
                    // The code is an md5 of the request's action and extra, so the same request
                    // always gets the same code; the real modules get it from the vendor's
                    // sign-in.
                    extra.put("code", login[2] + "-" + Utils.stringToMd5(act.action + Utils.objectToJson(act.extra)).substring(0, 16));
                }
                if ("onekey".equals(login[2])) {
                    extra.put("tp", "app-one-key-mobile");
                }
                // Success is a reply without meta, as the SDK's handlers read it.
                answer(login[1], act.tag, extra, null);
            }
        }
        if ("native-user-login".equals(act.action)) {
            // Real-name auth is asked of a user who is not real-named yet.
            Map<String, Object> config = new HashMap<>();
            config.put("realName", info != null && !info.isRealName() && !realNamed.contains(info.getUniqueId()));
            config.put("realNameOtherGame", false);
            answer("native-addiction-config", act.tag, config, new Action.ActionMeta(0, "ok"));
        } else if ("native-show-real-name-auth".equals(act.action)) {
            if (info != null) {
                // Any user shown the auth is marked real-named without any check, whereas the real
                // module verifies the user's identity.
                realNamed.add(info.getUniqueId());
            }
            answer("real-name-success", act.tag, new HashMap<>(), null);
        }
    }

    // Billing: each pay request is answered to the game with its orderId and money. No payment is
    // made here, so the answer is unpaid (10017) unless a test's own call set answerPaid(true).
    private static final List<String> BILLING = Arrays.asList("native-wechat-pay-req", "native-alipay-req", "native-paypal-pay-req");
    private static boolean paid = false;

    public static void answerPaid(boolean value) {
        paid = value;
    }

    private void registerBilling() {
        for (String name : BILLING) {
            ActionCenter.getInstance().addAction(name, this);
        }
    }

    private void answerBilling(Action request) {
        if (!BILLING.contains(request.action)) {
            return;
        }
        Map<String, Object> extra = new HashMap<>();
        extra.put("orderId", request.extra.get("orderId"));
        extra.put("money", request.extra.get("money"));
        Action answer = new Action(request.action, request.tag, extra);
        if (!paid) {
            answer.meta = new Action.ActionMeta(10017, StrUtils.getString(10017));
        }
        replyAction(answer);
    }
}
