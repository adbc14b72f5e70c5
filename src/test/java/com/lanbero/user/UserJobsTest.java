package com.lanbero.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

/** One test a job of the login module, from the game's action to its reply. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest extends UserTestBase {

    @Test
    public void visitorLoginThenUserInfo() throws Exception {
        dispatch("user-visitorlogin", new HashMap<>());
        Action login = reply("user-visitorlogin");
        assertEquals(0, login.meta.errCode);
        assertNotNull(login.extra.get("uniqueId"));
        dispatch("user-getuserinfo", new HashMap<>());
        assertEquals(login.extra.get("token"), reply("user-getuserinfo").extra.get("token"));
    }

    @Test
    public void tokenLoginKnownAndUnknownToServer() throws Exception {
        dispatch("user-visitorlogin", new HashMap<>());
        reply("user-visitorlogin");
        dispatch("user-tokenlogin", new HashMap<>());
        assertEquals(0, reply("user-tokenlogin").meta.errCode);
        replies.clear();
        server.stop();
        server = com.lanbero.stubs.StubServer.start();
        AppSDK.getInstance().getAppSDKConfig().BaseUrl = server.baseUrl();
        dispatch("user-tokenlogin", new HashMap<>());
        assertEquals(10100, reply("user-tokenlogin").meta.errCode);
    }

    @Test
    public void udidLoginSendsTheOldUdid() throws Exception {
        dispatch("old_sdk_udid_login", map("udid", "old-udid-1"));
        assertEquals(0, reply("old_sdk_udid_login").meta.errCode);
        assertTrue(server.requests("/comb-login-server/api/v1/login/crypt/mix").size() == 1);
        assertEquals("app-visitor", loginTp());
    }

    @Test
    public void logoutForgetsTheUser() throws Exception {
        dispatch("user-visitorlogin", new HashMap<>());
        reply("user-visitorlogin");
        dispatch("user-logout", new HashMap<>());
        assertNull(reply("user-logout").meta);
        Action ask = dispatch("user-getuserinfo", new HashMap<>());
        Action info = reply("user-getuserinfo");
        assertEquals(10048, info.meta.errCode);
        assertEquals(ask.tag, info.tag);
    }

    @Test
    public void codeLoginIsAWeChatLogin() throws Exception {
        dispatch("user-codelogin", map("code", "game-code-1"));
        assertEquals(0, reply("user-codelogin").meta.errCode);
        assertEquals("app-we", loginTp());
    }

    @Test
    public void mobileLoginNeedsTheSentCode() throws Exception {
        dispatch("send_verify_code", map("phone", "13800000000"));
        assertNull(reply("send_verify_code").meta);
        dispatch("user-mobile-login", map("phone", "13800000000", "code", "bad"));
        Action refused = reply("user-mobile-login");
        assertEquals(20001, refused.meta.errCode);
        assertEquals("验证码错误", refused.meta.errMsg);
        replies.clear();
        dispatch("user-mobile-login", map("phone", "13800000000", "code", server.verifyCode("13800000000")));
        assertEquals(0, reply("user-mobile-login").meta.errCode);
        assertEquals("app-mobile", loginTp());
    }

    @Test
    public void sendVerifyCodeRefusedIsError10019() throws Exception {
        dispatch("send_verify_code", new HashMap<>());
        assertEquals(10019, reply("send_verify_code").meta.errCode);
    }

    @Test
    public void weChatLoginThenUserInfoSync() throws Exception {
        dispatch("wx-getcode", new HashMap<>());
        assertEquals(0, reply("wx-getcode").meta.errCode);
        dispatch("sdk-sync-wx-userinfo", new HashMap<>());
        Action sync = reply("sdk-sync-wx-userinfo");
        assertNull(sync.meta);
        assertTrue(((String) sync.extra.get("userName")).startsWith("wx_"));
    }

    @Test
    public void qqLogin() throws Exception {
        dispatch("qq_login", new HashMap<>());
        assertEquals(0, reply("qq_login").meta.errCode);
        assertEquals("app-qq", loginTp());
    }

    @Test
    public void oneKeyLogin() throws Exception {
        dispatch("start_onekey_auth", new HashMap<>());
        assertEquals(0, reply("start_onekey_auth").meta.errCode);
        assertEquals("app-one-key-mobile", loginTp());
    }

    @Test
    public void vendorCodeLogin() throws Exception {
        dispatch("vivo-getcode", new HashMap<>());
        assertEquals(0, reply("vivo-getcode").meta.errCode);
        assertEquals("app-vivo", loginTp());
    }

    @Test
    public void tapTapCodeReplyLogsIn() throws Exception {
        dispatchNative(new Action("native-reply-action-tap-login-code", 7, map("code", "tap-1")));
        assertEquals(7, reply("taptap-getcode").tag);
        assertEquals("app-taptap", loginTp());
    }

    @Test
    public void facebookLoginGoesToTheNativeModule() throws Exception {
        List<Action> sent = captureNative("native-user-facebook-login-req");
        dispatch("user-facebook-login", map("scope", "public_profile"));
        assertEquals("public_profile", sent.get(0).extra.get("scope"));
    }

    @Test
    public void nativeVisitorLogin() throws Exception {
        dispatchNative(new Action("native-user-visitorlogin", 3, new HashMap<>()));
        assertEquals(3, reply("user-visitorlogin").tag);
    }

    @Test
    public void nativeDialogShownSendsCodeRepliesToTheDialogFlow() throws Exception {
        dispatchNative(new Action("native-set-login-dialog-show", 0, map("dialogShow", true)));
        Action code = new Action("native-reply-wx-getcode", 5, map("code", "wx-5"));
        code.meta = null;
        dispatchNative(code);
        assertEquals(5, reply("user_login_show_dialog").tag);
    }

    @Test
    public void autoLoginWithoutCacheShowsDialogAndVisitorButtonLogsIn() throws Exception {
        dispatch("user_login_show_dialog", new HashMap<>());
        assertTrue(UserLogin.loginDialog.isShowing());
        for (String type : AppSDK.getInstance().getLoginConfig().getLoginOrderConfig())
            assertNotNull(type, dialogView(R.id.login_buttons).findViewWithTag(type));
        click("app-visitor");
        assertEquals(0, reply("user-visitorlogin").meta.errCode);
        assertNull(UserLogin.loginDialog);
    }

    @Test
    public void autoLoginWithCacheLogsInWithoutDialog() throws Exception {
        dispatch("user-visitorlogin", new HashMap<>());
        reply("user-visitorlogin");
        dispatch("user_login_show_dialog", new HashMap<>());
        assertEquals(0, reply("user_login_show_dialog").meta.errCode);
        assertNull(UserLogin.loginDialog);
    }

    @Test
    public void autoLoginWaitsForTheCodeBook() throws Exception {
        AppSDK.getInstance().getCodeConfig().CodeBook = "";
        dispatch("user_login_show_dialog", new HashMap<>());
        settle();
        assertNull(UserLogin.loginDialog);
        assertEquals("游戏初始化失败,请检测网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogWeChatButtonLogsIn() throws Exception {
        dispatch("user_login_show_dialog", new HashMap<>());
        click("app-we");
        assertEquals(0, reply("user_login_show_dialog").meta.errCode);
        assertEquals("app-we", loginTp());
        assertNull(UserLogin.loginDialog);
        assertFalse(UserLogin.loggingIn);
    }

    @Test
    public void closingTheDialogCancelsTheLogin() throws Exception {
        Action ask = dispatch("user_login_show_dialog", new HashMap<>());
        dialogView(R.id.login_close).performClick();
        Action cancel = reply("user_login_show_dialog");
        assertEquals(10015, cancel.meta.errCode);
        assertEquals(ask.tag, cancel.tag);
        assertFalse(UserLogin.loggingIn);
    }

    @Test
    public void mobileDialogLogsInWithTheSentCode() throws Exception {
        dispatch("user-mobile-login-dialog-show", new HashMap<>());
        assertEquals(View.VISIBLE, dialogView(R.id.login_mobile).getVisibility());
        ((EditText) dialogView(R.id.login_phone)).setText("13900000000");
        dialogView(R.id.login_send_code).performClick();
        waitFor(() -> server.verifyCode("13900000000") != null);
        ((EditText) dialogView(R.id.login_code)).setText("x");
        dialogView(R.id.login_mobile_submit).performClick();
        waitFor(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        ((EditText) dialogView(R.id.login_code)).setText(server.verifyCode("13900000000"));
        dialogView(R.id.login_mobile_submit).performClick();
        assertEquals(0, reply("user_login_show_dialog").meta.errCode);
        assertEquals("app-mobile", loginTp());
        assertNull(UserLogin.loginDialog);
    }
}
