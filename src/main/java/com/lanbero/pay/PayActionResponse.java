/*
 * Registers the pay handler with ActionCenter. When "native-create-pay" arrives, it reads orderId
 * and money from the action's extra and opens PayDialog on the activity's UI thread. The action
 * itself is handed to the dialog so that it can reply to the same requester.
 */
package com.lanbero.pay;

import com.alipay.pay.PayDialog;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.utils.SafeMap;

/**
 * The pay module. The native action "native-create-pay" (extra orderId, money in yuan) shows
 * PayDialog, which answers the requester as "native-create-pay-reply".
 */
public class PayActionResponse extends ActionResponse {

    public PayActionResponse() throws SingletonException {
    }

    @Override
    public void registerAction() {
        // Registers the singleton returned by getInstance, not necessarily this object.
        ActionCenter.getInstance().addAction("native-create-pay", getInstance());
    }

    @Override
    public void onNativeAction(Action action) {
        if ("native-create-pay".equals(action.action)) {
            // null is the fallback given when a key is missing, so the dialog can receive a null
            // orderId or money.
            String orderId = SafeMap.transformTo(action.extra, "orderId", null, String.class);
            String money = SafeMap.transformTo(action.extra, "money", null, String.class);
            // The action may arrive off the main thread, and the dialog has to be created on the
            // UI thread.
            AppSDK.getInstance().getActContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new PayDialog(action, orderId, money).show();
                }
            });
        }
    }

    public static PayActionResponse getInstance() {
        try {
            return getInstance(PayActionResponse.class);
        } catch (Exception e) {
            // Any failure to get the singleton yields null.
            return null;
        }
    }
}
