/*
 * Runs each login job of UserLogin from a game or native action to the reply the game gets, and
 * for the dialog jobs clicks views in UserLogin.loginDialog. UserLogin keeps its login state in
 * static fields that outlive a test, so forgetLogin clears them before each one. loginTp reads the
 * login type stored under sdk_info, which is how tests tell which login path ran.
 */
package com.lanbero.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.beans.CombSdkInfo;
import com.lanbero.gamesdk.common.utils.Utils;
import com.lanbero.testing.SdkTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** One test a job of the login module, from the game's action to its reply. */
public class UserJobsTest extends SdkTestBase {

    @Before
    public void forgetTheLogin() throws Exception {
        forgetLogin();
        // startSdk cleared CodeBook, so each test starts only after the SDK has loaded it again
        // from this test's server.
        waitFor(() -> !TextUtils.isEmpty(AppSDK.getInstance().getCodeConfig().CodeBook));
    }

    /** Forgets the login state that an earlier test left in UserLogin. */
    static void forgetLogin() {
        UserLogin.loggingIn = false;
        UserLogin.loginDialog = null;
        UserLogin.loginResultAction = null;
        UserLogin.pendingTryLoginAction = null;
    }

    static String loginTp() {
        return Utils.getObjectByKey("sdk_info", CombSdkInfo.class).getLoginTp();
    }

    static View dialogView(int id) {
        return UserLogin.loginDialog.findViewById(id);
    }

    /**
     * The login buttons carry their login type as view tag, e.g. app-visitor or app-we.
     */
    private static void click(String tag) {
        dialogView(R.id.login_buttons).findViewWithTag(tag).performClick();
    }

    @Test
    public void visitorLoginThenUserInfo() throws Exception {
        send("user-visitorlogin");
        // Visitor login answers a uniqueId and token, and user info then returns that same token.
        Action login = awaitReply("user-visitorlogin");
        assertEquals(0, login.meta.errCode);
        assertNotNull(login.extra.get("uniqueId"));
        send("user-getuserinfo");
        assertEquals(login.extra.get("token"), awaitReply("user-getuserinfo").extra.get("token"));
    }

    @Test
    public void tokenLoginKnownAndUnknownToServer() throws Exception {
        send("user-visitorlogin");
        awaitReply("user-visitorlogin");
        send("user-tokenlogin");
        assertEquals(0, awaitReply("user-tokenlogin").meta.errCode);
        replies.clear();
        // A fresh server knows no tokens, so the cached one is refused with 10100; BaseUrl must
        // first point at the new server's port.
        server.stop();
        server = com.lanbero.stubs.StubServer.start();
        AppSDK.getInstance().getAppSDKConfig().BaseUrl = server.baseUrl();
        send("user-tokenlogin");
        assertEquals(10100, awaitReply("user-tokenlogin").meta.errCode);
    }

    @Test
    public void udidLoginSendsTheOldUdid() throws Exception {
        send("old_sdk_udid_login", "udid", "old-udid-1");
        assertEquals(0, awaitReply("old_sdk_udid_login").meta.errCode);
        // The old udid login posts once to the crypt mix endpoint and is stored as a visitor
        // login.
        assertTrue(server.requests("/comb-login-server/api/v1/login/crypt/mix").size() == 1);
        assertEquals("app-visitor", loginTp());
    }

    @Test
    public void logoutForgetsTheUser() throws Exception {
        send("user-visitorlogin");
        awaitReply("user-visitorlogin");
        send("user-logout");
        // Logout answers with no meta; user info afterwards answers 10048 with the tag of the
        // request that asked.
        assertNull(awaitReply("user-logout").meta);
        Action ask = send("user-getuserinfo");
        Action info = awaitReply("user-getuserinfo");
        assertEquals(10048, info.meta.errCode);
        assertEquals(ask.tag, info.tag);
    }

    @Test
    public void codeLoginIsAWeChatLogin() throws Exception {
        // A code login is stored as app-we; without a code it answers 20002.
        send("user-codelogin", "code", "game-code-1");
        assertEquals(0, awaitReply("user-codelogin").meta.errCode);
        assertEquals("app-we", loginTp());
    }

    @Test
    public void codeLoginWithoutACodeIsRefused() throws Exception {
        send("user-codelogin");
        assertEquals(20002, awaitReply("user-codelogin").meta.errCode);
    }

    @Test
    public void mobileLoginNeedsTheSentCode() throws Exception {
        send("send_verify_code", "phone", "13800000000");
        // The verify-code reply has no meta. A wrong code answers 20001 with its message, and the
        // code the server issued logs in as app-mobile; replies is cleared so the second await
        // sees only the new reply.
        assertNull(awaitReply("send_verify_code").meta);
        send("user-mobile-login", "phone", "13800000000", "code", "bad");
        Action refused = awaitReply("user-mobile-login");
        assertEquals(20001, refused.meta.errCode);
        assertEquals("验证码错误", refused.meta.errMsg);
        replies.clear();
        send("user-mobile-login", "phone", "13800000000", "code", server.verifyCode("13800000000"));
        assertEquals(0, awaitReply("user-mobile-login").meta.errCode);
        assertEquals("app-mobile", loginTp());
    }

    @Test
    public void sendVerifyCodeRefusedIsError10019() throws Exception {
        send("send_verify_code");
        // Without a phone, send_verify_code answers 10019.
        assertEquals(10019, awaitReply("send_verify_code").meta.errCode);
    }

    @Test
    public void weChatLoginThenUserInfoSync() throws Exception {
        send("wx-getcode");
        assertEquals(0, awaitReply("wx-getcode").meta.errCode);
        send("sdk-sync-wx-userinfo");
        Action sync = awaitReply("sdk-sync-wx-userinfo");
        // The sync answers with no meta and a userName beginning wx_.
        assertNull(sync.meta);
        assertTrue(((String) sync.extra.get("userName")).startsWith("wx_"));
    }

    @Test
    public void qqLogin() throws Exception {
        send("qq_login");
        // QQ, one-key and vivo logins each answer 0 and store their own login type.
        assertEquals(0, awaitReply("qq_login").meta.errCode);
        assertEquals("app-qq", loginTp());
    }

    @Test
    public void oneKeyLogin() throws Exception {
        send("start_onekey_auth");
        assertEquals(0, awaitReply("start_onekey_auth").meta.errCode);
        assertEquals("app-one-key-mobile", loginTp());
    }

    @Test
    public void vendorCodeLogin() throws Exception {
        send("vivo-getcode");
        assertEquals(0, awaitReply("vivo-getcode").meta.errCode);
        assertEquals("app-vivo", loginTp());
    }

    @Test
    public void tapTapCodeReplyLogsIn() throws Exception {
        // A native login-code reply with tag 7 logs in and reaches the game as taptap-getcode with
        // that tag.
        sendNative(new Action("native-reply-action-tap-login-code", 7, map("userName", "tap-1")));
        assertEquals(7, awaitReply("taptap-getcode").tag);
        assertEquals("app-taptap", loginTp());
    }

    @Test
    public void facebookLoginGoesToTheNativeModule() throws Exception {
        List<Action> sent = captureNative("native-user-facebook-login-req");
        // Facebook login forwards the game's scope to the native request.
        send("user-facebook-login", "scope", "public_profile");
        assertEquals("public_profile", sent.get(0).extra.get("scope"));
    }

    @Test
    public void facebookCodeReplyLogsInOrAnswersTheError() throws Exception {
        // A code in the native reply logs in; a reply whose meta holds 4 passes that code back to
        // the game.
        sendNative(new Action("native-user-facebook-login-reply", 7, map("code", "fb-1")));
        Action login = awaitReply("user-facebook-login");
        assertEquals(0, login.meta.errCode);
        assertNotNull(login.extra.get("uniqueId"));
        assertNotNull(login.extra.get("token"));
        assertEquals("app-facebook", loginTp());
        replies.clear();
        Action failed = new Action("native-user-facebook-login-reply", 8, map());
        failed.meta = new Action.ActionMeta(4, "cancelled");
        sendNative(failed);
        assertEquals(4, awaitReply("user-facebook-login").meta.errCode);
    }

    @Test
    public void nativeVisitorLogin() throws Exception {
        sendNative(new Action("native-user-visitorlogin", 3, map()));
        // The reply keeps the native action's tag 3.
        assertEquals(3, awaitReply("user-visitorlogin").tag);
    }

    @Test
    public void nativeDialogShownSendsCodeRepliesToTheDialogFlow() throws Exception {
        // With the dialog marked shown, a WeChat code reply is answered as the dialog login, tag
        // 5.
        sendNative(new Action("native-set-login-dialog-show", 0, map("dialogShow", true)));
        Action code = new Action("native-reply-wx-getcode", 5, map("code", "wx-5"));
        code.meta = null;
        sendNative(code);
        assertEquals(5, awaitReply("user_login_show_dialog").tag);
    }

    @Test
    public void autoLoginWithoutCacheShowsDialogAndVisitorButtonLogsIn() throws Exception {
        // Without a cached login the dialog has a button for each type in the login order config;
        // the visitor button logs in and drops the dialog.
        send("user_login_show_dialog");
        assertTrue(UserLogin.loginDialog.isShowing());
        for (String type : AppSDK.getInstance().getLoginConfig().getLoginOrderConfig())
            assertNotNull(type, dialogView(R.id.login_buttons).findViewWithTag(type));
        click("app-visitor");
        assertEquals(0, awaitReply("user-visitorlogin").meta.errCode);
        assertNull(UserLogin.loginDialog);
    }

    @Test
    public void autoLoginWithCacheLogsInWithoutDialog() throws Exception {
        // A cached visitor login lets the auto login answer 0 with no dialog.
        send("user-visitorlogin");
        awaitReply("user-visitorlogin");
        send("user_login_show_dialog");
        assertEquals(0, awaitReply("user_login_show_dialog").meta.errCode);
        assertNull(UserLogin.loginDialog);
    }

    @Test
    public void autoLoginWaitsForTheCodeBook() throws Exception {
        // An empty CodeBook stops the auto login: after about a second no dialog exists and a
        // toast reports the failed start.
        AppSDK.getInstance().getCodeConfig().CodeBook = "";
        send("user_login_show_dialog");
        settle();
        assertNull(UserLogin.loginDialog);
        assertEquals("游戏初始化失败,请检测网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogWeChatButtonLogsIn() throws Exception {
        send("user_login_show_dialog");
        // The dialog's WeChat button logs in, clearing loginDialog and loggingIn.
        click("app-we");
        assertEquals(0, awaitReply("user_login_show_dialog").meta.errCode);
        assertEquals("app-we", loginTp());
        assertNull(UserLogin.loginDialog);
        assertFalse(UserLogin.loggingIn);
    }

    @Test
    public void closingTheDialogCancelsTheLogin() throws Exception {
        Action ask = send("user_login_show_dialog");
        // Closing answers 10015 with the asking request's tag and clears loggingIn.
        dialogView(R.id.login_close).performClick();
        Action cancel = awaitReply("user_login_show_dialog");
        assertEquals(10015, cancel.meta.errCode);
        assertEquals(ask.tag, cancel.tag);
        assertFalse(UserLogin.loggingIn);
    }

    @Test
    public void mobileDialogLogsInWithTheSentCode() throws Exception {
        send("user-mobile-login-dialog-show");
        // The mobile dialog shows its login_mobile panel; sending the code waits until the server
        // has issued one for that phone.
        assertEquals(View.VISIBLE, dialogView(R.id.login_mobile).getVisibility());
        ((EditText) dialogView(R.id.login_phone)).setText("13900000000");
        dialogView(R.id.login_send_code).performClick();
        waitFor(() -> server.verifyCode("13900000000") != null);
        ((EditText) dialogView(R.id.login_code)).setText("x");
        // A wrong code only shows a toast, awaited since its answer comes from another thread; the
        // issued code then logs in as app-mobile and closes the dialog.
        dialogView(R.id.login_mobile_submit).performClick();
        waitFor(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        ((EditText) dialogView(R.id.login_code)).setText(server.verifyCode("13900000000"));
        dialogView(R.id.login_mobile_submit).performClick();
        assertEquals(0, awaitReply("user_login_show_dialog").meta.errCode);
        assertEquals("app-mobile", loginTp());
        assertNull(UserLogin.loginDialog);
    }
}
