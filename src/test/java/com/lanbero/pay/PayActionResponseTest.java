/*
 * Drives the pay dialog end to end. open() dispatches native-create-pay with a chosen pay list.
 * Each test then clicks rows and the pay button, and checks the game's replies, the native actions
 * caught by captureNative, the requests the server received and the sdk_c_pay log. The natives
 * list fills for the whole test, and a test clears it by hand when an earlier matching action must
 * not be found again. The @After step resets the static StubNativeModule answer that one test
 * turns on.
 */
package com.lanbero.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.alipay.pay.PayDialog;
import com.alipay.pay.PayStatusRequest;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.beans.HTLog;
import com.lanbero.gamesdk.common.beans.HttpData;
import com.lanbero.gamesdk.common.network.EasyHttp;
import com.lanbero.gamesdk.common.network.listener.OnHttpListener;
import com.lanbero.stubs.StubNativeModule;
import com.lanbero.testing.SdkTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PayActionResponseTest extends SdkTestBase {
    /**
     * Native actions the SDK sends during the test, for the four names passed to captureNative in
     * waitForPayList.
     */
    private List<Action> natives;

    @Before
    public void waitForPayList() throws Exception {
        // startSdk set the pay list to null, so this holds each test until the SDK has loaded its
        // pay config again before open replaces the list.
        waitFor(() -> AppSDK.getInstance().getPayConfig().getPayList() != null);
        natives = captureNative("native-create-pay-reply", "native-pay-real-auth-reply", "native-htlog", "native-wechat-pay-req");
    }

    @After
    public void answerUnpaid() {
        // answerPaid is static stub state, so the paid answer one test turns on would otherwise
        // reach the next test.
        StubNativeModule.answerPaid(false);
    }

    /**
     * Dispatches native-create-pay with tag 7, then idles the main looper so the dialog is already
     * shown when ShadowDialog.getLatestDialog picks it up; payList may hold duplicates.
     */
    private PayDialog open(String orderId, String money, String... payList) {
        AppSDK.getInstance().getPayConfig().setPayList(new ArrayList<>(Arrays.asList(payList)));
        ActionCenter.getInstance().dispatchActionToNatvieResponses(new Action("native-create-pay", 7, map("orderId", orderId, "money", money)));
        shadowOf(Looper.getMainLooper()).idle();
        return (PayDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Keeps the last sdk_c_pay log among the captured native-htlog actions; at least one must have
     * been sent, or log stays null and reading its property fails.
     */
    private Map<String, Object> lastPayLog() {
        HTLog log = null;
        for (Action a : natives)
            if (a.action.equals("native-htlog") && "sdk_c_pay".equals(((HTLog) a.extra.get("htlog")).eventName))
                log = (HTLog) a.extra.get("htlog");
        return log.property;
    }

    @Test
    public void createPayShowsOneRowPerChannelAndPaysTheFirstInFen() throws Exception {
        // aliPay, wxPay, aliPay holds one duplicate, so the dialog shows two rows, and only the
        // first is marked recommended.
        PayDialog dialog = open("o1", "0.29", "aliPay", "wxPay", "aliPay");
        assertEquals("0.29元", dialog.moneyView.getText().toString());
        assertEquals(2, dialog.itemContainer.getChildCount());
        View first = dialog.itemContainer.getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.item_recommand).getVisibility());
        assertEquals("支付宝支付", ((android.widget.TextView) first.findViewById(R.id.item_text)).getText().toString());
        assertEquals(View.GONE, dialog.itemContainer.getChildAt(1).findViewById(R.id.item_recommand).getVisibility());

        dialog.payButton.performClick();
        Action paid = await(replies, "native-alipay-req");
        assertEquals(10017, paid.meta.errCode);
        assertEquals(7, paid.tag);
        // Money reaches the reply in fen: 0.29 becomes 29, and the pay order id begins with pay-
        // and the game's order id.
        assertEquals(29, paid.extra.get("money"));
        String payOrderId = (String) paid.extra.get("orderId");
        assertTrue(payOrderId.startsWith("pay-o1-"));
        assertEquals("aliPay", server.requests("/comb-pay-server").get(0).get("platType"));
        Map<String, Object> log = lastPayLog();
        assertEquals("ordersuccess", log.get("pay_state"));
        assertEquals("o1", log.get("order_id"));
        assertEquals(29, log.get("pay_amount"));
        assertEquals("aliPay", log.get("pay_type"));
        // A successful order logs ordersuccess with no pay_callback key.
        assertFalse(log.containsKey("pay_callback"));

        // payStatus comes back parsed as a double, so a new order reads 0.0; an order id the
        // server does not know gets 40003.
        assertEquals(0.0, status(payOrderId).getData().get("payStatus"));
        assertEquals(40003, status("nope").getMeta().getErrCode());
    }

    /**
     * Queries pay status straight through EasyHttp and returns the first answer; onFail records
     * nothing, so a failed request ends in waitFor's 10 s timeout.
     */
    private HttpData<Map<String, Object>> status(String orderId) throws InterruptedException {
        List<HttpData<Map<String, Object>>> answers = new CopyOnWriteArrayList<>();
        EasyHttp.post(null).api(new PayStatusRequest()).json("{\"orderId\":\"" + orderId + "\"}")
                .request(new OnHttpListener<HttpData<Map<String, Object>>>() {
                    public void onSucceed(HttpData<Map<String, Object>> result) {
                        answers.add(result);
                    }

                    public void onFail(Exception e) {
                    }
                });
        waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void rowChoiceFollowsTheTagPastDuplicatesAndPaypalShowsThenHidesTheHud() throws Exception {
        StubNativeModule.answerPaid(true);
        PayDialog dialog = open("o2", "6.00", "aliPay", "aliPay", "paypal");
        // Duplicates collapse to the rows aliPay and paypal, so child 1 is paypal although paypal
        // is third in the list.
        dialog.itemContainer.getChildAt(1).performClick();
        dialog.payButton.performClick();
        // With the paid answer on, paying by paypal shows a second dialog over the pay dialog.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Action paid = await(replies, "native-paypal-pay-req");
        assertNull(paid.meta);
        // 6.00 becomes 600 fen, and the paypal reply carries no meta at all.
        assertEquals(600, paid.extra.get("money"));
        assertTrue(((String) paid.extra.get("orderId")).startsWith("PAYPAL-"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void weChatNeedsItsAppThenSendsItsPayInfo() throws Exception {
        // Money 1 is sent as 100 fen. Without the app, the click only shows a toast, keeps the
        // button enabled and logs the toast text as pay_callback.
        PayDialog dialog = open("o3", "1", "wxPay");
        dialog.payButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("未安装微信"));
        assertTrue(dialog.payButton.isEnabled());
        assertEquals("wxPay", lastPayLog().get("pay_type"));
        assertEquals(ShadowToast.getTextOfLatestToast(), lastPayLog().get("pay_callback"));

        // Once isWeChatInstalled is set, the same click sends native-wechat-pay-req whose prepayId
        // is prepay- plus its order id, and the game also gets a reply of that name with 10017.
        AppSDK.getInstance().getSdkConfig().isWeChatInstalled = true;
        dialog.payButton.performClick();
        Action request = await(natives, "native-wechat-pay-req");
        assertEquals("stub-wx-app", request.extra.get("app_id"));
        assertEquals("prepay-" + request.extra.get("orderId"), request.extra.get("prepayId"));
        assertEquals(100, request.extra.get("money"));
        assertEquals(10017, await(replies, "native-wechat-pay-req").meta.errCode);
    }

    @Test
    public void errorMetaRepliesItsCodeAndKeepsTheDialog() throws Exception {
        // The server answers unionPay with an error meta; its code 40001 returns in
        // native-create-pay-reply with open's tag 7 while the dialog and button stay usable.
        PayDialog dialog = open("o4", "1", "unionPay");
        dialog.payButton.performClick();
        Action reply = await(natives, "native-create-pay-reply");
        assertEquals(40001, reply.meta.errCode);
        assertEquals(7, reply.tag);
        assertTrue(dialog.payButton.isEnabled());
        assertTrue(dialog.isShowing());
        assertEquals("orderfail", lastPayLog().get("pay_state"));
    }

    @Test
    public void emptyAnswerFailedRequestAndCloseReply() throws Exception {
        // Every request now gets an empty 200 answer; the null order id is logged as an empty
        // order_id.
        HttpServer empty = answerAllWith("");
        PayDialog dialog = open(null, "1", "aliPay");
        dialog.payButton.performClick();
        assertEquals(10085, await(natives, "native-create-pay-reply").meta.errCode);
        assertTrue(dialog.payButton.isEnabled());

        // Closing replies native-pay-real-auth-reply with 10017 and closes the dialog; no channel
        // was paid, so the log has no pay_type.
        dialog.closeImage.performClick();
        assertEquals(10017, await(natives, "native-pay-real-auth-reply").meta.errCode);
        assertFalse(dialog.isShowing());
        Map<String, Object> log = lastPayLog();
        assertEquals("", log.get("order_id"));
        assertFalse(log.containsKey("pay_type"));

        // BaseUrl still points at the stopped server, so the next request fails outright and
        // answers 10081; natives is cleared so the earlier 10085 reply is not found instead.
        empty.stop(0);
        natives.clear();
        dialog = open("o5", "1", "aliPay");
        dialog.payButton.performClick();
        assertEquals(10081, await(natives, "native-create-pay-reply").meta.errCode);
        assertFalse(dialog.isShowing());
    }
}
