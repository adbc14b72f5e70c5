/*
 * Shows a payment picker: onCreate lists the configured pay channels, a row tap sets
 * selectedIndex, and the pay button calls startPay, which posts the order to the server through
 * PayOrderRequest. A successful reply goes to replyPayOrder, which forwards channel-specific
 * fields to native through PayActionResponse, while failures reply an error action and log an
 * "sdk_c_pay" event. payTypes and selectedIndex are shared by the row listeners and the pay
 * button, and progressHud by showLoading and dismissLoadingIfPaypal, both of which act only for
 * PayPal.
 */
package com.alipay.pay;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.beans.CombSdkInfo;
import com.lanbero.gamesdk.common.beans.HttpData;
import com.lanbero.gamesdk.common.beans.PayOrderData;
import com.lanbero.gamesdk.common.beans.WxPayInfo;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.network.EasyHttp;
import com.lanbero.gamesdk.common.network.listener.OnHttpListener;
import com.lanbero.gamesdk.common.utils.HTLogUtils;
import com.lanbero.gamesdk.common.utils.StrUtils;
import com.lanbero.gamesdk.common.utils.Utils;
import com.lanbero.gamesdk.common.utils.loading.KProgressHUD;
import com.lanbero.pay.PayActionResponse;
import com.lanbero.pay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PayDialog extends Dialog {
    public static final String TAG = "PayDialog";
    public String orderId = null;
    /**
     * Amount in yuan as a decimal string; logging and native replies turn it into whole cents with
     * Math.round(money * 100), so "6.99" becomes 699.
     */
    public String money = null;
    public TextView moneyView;
    public ImageView closeImage;
    public TextView payButton;
    public LinearLayout itemContainer;
    /**
     * Channel keys in display order without duplicates, so a key's position here matches its row's
     * child index in itemContainer.
     */
    public ArrayList<String> payTypes = new ArrayList<>();
    /**
     * Starts at 0 to match the first row, which onCreate draws as selected.
     */
    public int selectedIndex = 0;
    public KProgressHUD progressHud;
    public Action action;

    public PayDialog(Action action, String orderId, String money) {
        super(AppSDK.getInstance().getActContext(), R.style.DlgTheme);
        this.action = action;
        this.orderId = orderId;
        this.money = money;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pay_dialog);
        Utils.hideVirtualButtonForDialog(this);
        // Must follow setContentView, since bindViews looks its views up in the inflated layout.
        bindViews();
        if (money != null && moneyView != null) {
            moneyView.setText(money + "元");
        }

        // Channels without an entry in these maps keep the icon and text of the item layout.
        HashMap<String, Integer> payPicMap = new HashMap<>(8);
        payPicMap.put("wxPay", R.drawable.wechat_color);
        payPicMap.put("aliPay", R.drawable.aliypay_color);
        payPicMap.put("paypal", R.drawable.paypal_color);

        HashMap<String, String> payNameMap = new HashMap<>(8);
        payNameMap.put("wxPay", StrUtils.getResourceString("wechat_pay"));
        payNameMap.put("aliPay", StrUtils.getResourceString("ali_pay"));
        payNameMap.put("paypal", StrUtils.getResourceString("paypal_pay"));
        ArrayList<String> payConfigList = AppSDK.getInstance().getPayConfig().getPayList();
        payTypes = new ArrayList<>();
        // With no configured list, payTypes stays empty and the pay button only shows a toast.
        if (null == payConfigList) {
            return;
        }
        for (int i = 0; i < payConfigList.size(); i++) {
            String payType = payConfigList.get(i);
            //去重
            if (payTypes.contains(payType)) {
                continue;
            }
            payTypes.add(payType);
            View itemView = LayoutInflater.from(AppSDK.getInstance().getActContext()).inflate(R.layout.pay_dialog_item, null);
            itemView.setTag(payType);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The index comes from the row's tag, then every row is reset to gray before
                    // the tapped one turns green, so just one row is highlighted.
                    selectedIndex = payTypes.indexOf(itemView.getTag());
                    for (int j = 0; j < itemContainer.getChildCount(); j++) {
                        itemContainer.getChildAt(j).findViewById(R.id.item).setBackgroundResource(R.drawable.border_gray);
                    }
                    view.findViewById(R.id.item).setBackgroundResource(R.drawable.border_green);
                }
            });
            ImageView iconView = itemView.findViewById(R.id.item_icon);
            TextView nameTextView = itemView.findViewById(R.id.item_text);
            // The first config entry can never be a duplicate, so i == 0 is always the first row,
            // the one selectedIndex 0 points to, and it gets the recommend label and green border.
            if (i == 0) {
                TextView recommendText = itemView.findViewById(R.id.item_recommand);
                recommendText.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.item).setBackgroundResource(R.drawable.border_green);
            }

            if (payPicMap.get(payType) != null) {
                iconView.setImageResource(payPicMap.get(payType));
            }

            if (!TextUtils.isEmpty(payNameMap.get(payType))) {
                nameTextView.setText(payNameMap.get(payType));
            }

            itemContainer.addView(itemView);
        }
    }

    public final void replyPayOrder(HttpData<PayOrderData> httpData) {
        Log.d(TAG, "Pay info ");
        HashMap<String, Object> payInfo = new HashMap<>();
        payInfo.put("orderId", httpData.getData().getOrderId());
        // money must parse as a number here; the amount goes out in cents.
        payInfo.put("money", (int) Math.round(Double.valueOf(money) * 100));
        if ("wxPay".equals(httpData.getData().getPlatType())) {
            WxPayInfo wxPayInfo = httpData.getData().getWxPayInfo();
            // Without WeChat pay data nothing is replied for this order.
            if (wxPayInfo != null) {
                payInfo.put("app_id", wxPayInfo.getApp_id());
                payInfo.put("partnerId", wxPayInfo.getPartnerId());
                payInfo.put("prepayId", wxPayInfo.getPrepayId());
                payInfo.put("nonce_str", wxPayInfo.getNonce_str());
                payInfo.put("timestamp", wxPayInfo.getTimestamp());
                payInfo.put("package", wxPayInfo.getPackageName());
                payInfo.put("sign", wxPayInfo.getSign());
                // With no action attached, the reply goes out with tag 0; the same holds in the
                // other branches.
                if (action != null) {
                    PayActionResponse.getInstance().replyActionToNative("native-wechat-pay-req", action.getTag(), payInfo);
                } else {
                    PayActionResponse.getInstance().replyActionToNative("native-wechat-pay-req", 0, payInfo);
                }
            }
        } else if ("aliPay".equals(httpData.getData().getPlatType())) {
            // The server's Alipay order string is passed through unchanged as orderInfo.
            payInfo.put("orderInfo", httpData.getData().getAliPayInfo());
            if (action != null) {
                PayActionResponse.getInstance().replyActionToNative("native-alipay-req", action.getTag(), payInfo);
            } else {
                PayActionResponse.getInstance().replyActionToNative("native-alipay-req", 0, payInfo);
            }
        } else if ("paypal".equals(httpData.getData().getPlatType())) {
            // For PayPal the SDK order id put above is replaced by the PayPal order id; a platType
            // matching none of the three branches sends no reply.
            payInfo.put("orderId", httpData.getData().getPaypalPayInfo().getPaypalOrderId());
            if (action != null) {
                PayActionResponse.getInstance().replyActionToNative("native-paypal-pay-req", action.getTag(), payInfo);
            } else {
                PayActionResponse.getInstance().replyActionToNative("native-paypal-pay-req", 0, payInfo);
            }
        }
    }

    public final void dismissLoadingIfPaypal(String platType) {
        if ("paypal".equals(platType)) {
            // The Handler is created inside the UI-thread runnable so it binds to the main looper;
            // the spinner closes one second later and the field is cleared, so a repeated call
            // does nothing.
            AppSDK.getInstance().getActContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (progressHud != null) {
                                progressHud.dismiss();
                                progressHud = null;
                            }
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Logs an "sdk_c_pay" event: order_id falls back to "", pay_type and pay_callback are left out
     * when empty, and money must parse as a number since pay_amount is in cents.
     */
    public final void logPayEvent(String state, String payType, String callback) {
        HashMap<String, Object> infoParams = new HashMap<String, Object>();
        infoParams.put("pay_state", state);
        infoParams.put("order_id", this.orderId == null ? "" : this.orderId);
        infoParams.put("pay_amount", (int) Math.round(Double.valueOf(money) * 100));
        if (!TextUtils.isEmpty(payType)) {
            infoParams.put("pay_type", payType);
        }
        if (!TextUtils.isEmpty(callback)) {
            infoParams.put("pay_callback", callback);
        }
        HTLogUtils.htLogEvent("sdk_c_pay", infoParams, null);
    }

    public final void bindViews() {
        closeImage = findViewById(R.id.closeImg);
        payButton = findViewById(R.id.payBtn);
        moneyView = findViewById(R.id.moneyView);
        itemContainer = findViewById(R.id.item_contain);
        closeImage.setOnClickListener(clickListener);
        payButton.setOnClickListener(clickListener);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back key events with no repeat are consumed, so back does not close the dialog;
                // the close icon is the way out, and it replies error 10017.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
    }

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.closeImg == v.getId()) {
                // Closing replies error 10017 to native first, then dismisses, then logs the same
                // failure.
                PayActionResponse.getInstance().replyActionErrorToNative("native-pay-real-auth-reply", action.getTag(), 10017, StrUtils.getString(10017));
                dismiss();
                logPayEvent("orderfail", "", StrUtils.getString(10017));
            } else if (R.id.payBtn == v.getId()) {
                if (payTypes.size() == 0) {
                    Utils.showToast("未找到支付渠道");
                } else {
                    String payType = payTypes.get(selectedIndex);
                    // A WeChat choice with WeChat absent stops here with the button still enabled,
                    // so the user can pick another channel.
                    if ("wxPay".equals(payType) && !AppSDK.getInstance().getSdkConfig().isWeChatInstalled) {
                        String msg = "您的手机未安装微信,请安装微信或换用其他支付方式!";
                        Utils.showToast(msg);
                        logPayEvent("orderfail", "wxPay", msg);
                        return;
                    }
                    // The button is disabled so a second order cannot start while this request
                    // runs; the failure paths below enable it again.
                    v.setEnabled(false);
                    startPay(payType);
                }
            }
        }
    };

    public final void showLoading(String payType) {
        // Only PayPal shows a spinner; it is built on the UI thread and kept in progressHud for
        // dismissLoadingIfPaypal.
        if ("paypal".equals(payType)) {
            AppSDK.getInstance().getActContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHud = KProgressHUD.create().setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("支付启动中").setDimAmount(0.5f);
                    progressHud.show();
                }
            });
        }
    }

    public final void startPay(String payType) {
        if (payType != null) {
            showLoading(payType);
            // uniqueId is sent only when an "sdk_info" object is stored, and orderId only when
            // set, so both may be absent from the body.
            CombSdkInfo combSdkInfo = Utils.getObjectByKey("sdk_info", CombSdkInfo.class);
            HashMap<String, Object> jsonMap = new HashMap<>();
            jsonMap.put("gameId", AppSDK.getInstance().getAppSDKConfig().GameID);
            jsonMap.put("gameTp", AppSDK.getInstance().getAppSDKConfig().GameTp);
            jsonMap.put("system", "android");
            if (combSdkInfo != null) {
                jsonMap.put("uniqueId", combSdkInfo.getUniqueId());
            }
            if (orderId != null) {
                jsonMap.put("orderId", orderId);
            }
            jsonMap.put("platType", payType);
            jsonMap.put("packageName", AppSDK.getInstance().getActContext().getPackageName());
            String json = Utils.mapToJson(jsonMap);
            Log.d(TAG, "StartPay=" + json);

            EasyHttp.post(AppSDK.getInstance().getActivityLifecycle())
                    .api(new PayOrderRequest())
                    .json(json)
                    .request(new OnHttpListener<HttpData<PayOrderData>>() {
                        @Override
                        public void onSucceed(HttpData<PayOrderData> jsonData) {
                            // The PayPal spinner is cleared first on every outcome of the request.
                            dismissLoadingIfPaypal(payType);
                            String jsonString = Utils.objectToJson(jsonData);
                            Log.d(TAG, "jsonData=" + jsonString);
                            if (jsonData != null && jsonData.getMeta() != null) {
                                // errCode 0 means the order was created; any other code is replied
                                // to native on "native-create-pay-reply" with the server's code
                                // and message, and the button is enabled again on the UI thread.
                                if (jsonData.getMeta().getErrCode() == 0) {
                                    logPayEvent("ordersuccess", payType, null);
                                    replyPayOrder(jsonData);
                                } else {
                                    String msg = jsonData.getMeta().getMessage();
                                    logPayEvent("orderfail", payType, msg);
                                    Action reply = new Action("native-create-pay-reply", action.getTag());
                                    reply.meta = new Action.ActionMeta(jsonData.getMeta().getErrCode(), msg);
                                    PayActionResponse.getInstance().replyActionToNative(reply);
                                    AppSDK.getInstance().getActContext().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            android.util.Log.e(TAG, "充值错误 = " + msg);
                                            payButton.setEnabled(true);
                                        }
                                    });
                                }
                            } else {
                                // A null response body, or one without meta, is replied to the
                                // caller as error 10085.
                                payButton.setEnabled(true);
                                Action reply = new Action("native-create-pay-reply", action.getTag());
                                reply.meta = new Action.ActionMeta(10085, StrUtils.getString(10085));
                                PayActionResponse.getInstance().replyActionToNative(reply);
                                logPayEvent("orderfail", payType, StrUtils.getString(10085));
                            }
                        }

                        @Override
                        public void onFail(Exception e) {
                            dismissLoadingIfPaypal(payType);
                            // A transport failure closes the dialog, re-enables the button and
                            // replies error 10081 to native.
                            dismiss();
                            payButton.setEnabled(true);
                            Action reply = new Action("native-create-pay-reply", action.getTag());
                            reply.meta = new Action.ActionMeta(10081, StrUtils.getString(10081));
                            PayActionResponse.getInstance().replyActionToNative(reply);
                            logPayEvent("orderfail", payType, StrUtils.getString(10081));
                        }
                    });
        }
    }

    public String getOrderId() {
        return orderId;
    }
}
