// Stand-in for the native modules beside the SDK (here the billing modules: WeChat Pay, Alipay, PayPal), for local runs and tests.
package com.lanbero.stubs;

import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.utils.StrUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the native requests that the SDK sends, as those modules would. The example host and the
 * tests register it.
 */
public class StubNativeModule extends ActionResponse {

    public StubNativeModule() throws SingletonException {
    }

    @Override
    public void registerAction() {
        registerBilling();
    }

    @Override
    public void onNativeAction(Action action) {
        answerBilling(action);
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
