/*
 * Drives the login layer through its action bus: each test sends game actions with send or native
 * replies with sendNative, then checks the replies list, the login dialog, toasts or cached
 * objects. The setup clears any saved login and waits until the code config's CodeBook is filled,
 * so each test starts logged out. Some tests set UserLogin's static fields, such as loggingIn or
 * loginResultAction, directly to reach a branch. Replies is cleared between phases so each check
 * sees only the replies of its own step.
 */
package com.lanbero.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanbero.user.UserJobsTest.dialogView;
import static com.lanbero.user.UserJobsTest.loginTp;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.beans.CombSdkInfo;
import com.lanbero.gamesdk.common.beans.EnvCombSdkInfo;
import com.lanbero.gamesdk.common.beans.LoginData;
import com.lanbero.gamesdk.common.beans.UserInfo;
import com.lanbero.gamesdk.common.utils.Utils;
import com.lanbero.stubs.StubServer;
import com.lanbero.testing.SdkTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The rules, branches and error paths that the login jobs rest on. */
public class UserLoginRulesTest extends SdkTestBase {

    @Before
    public void forgetTheLogin() throws Exception {
        UserJobsTest.forgetLogin();
        waitFor(() -> !TextUtils.isEmpty(AppSDK.getInstance().getCodeConfig().CodeBook));
    }

    /**
     * Signs in as a visitor to give the saved login that the auto-login and tryLogin branches
     * need, then clears replies so this reply stays out of later counts.
     */
    private void visitorLogin() throws Exception {
        send("user-visitorlogin");
        awaitReply("user-visitorlogin");
        replies.clear();
    }

    @Test
    public void autoLoginAsksTheVendorOnlyWhenItIsTheSoleLogin() throws Exception {
        AppSDK.getInstance().getLoginConfig().setLoginOrderConfig(Collections.singletonList("app-oppo"));
        send("user_login_show_dialog");
        ViewGroup buttons = (ViewGroup) dialogView(R.id.login_buttons);
        assertEquals(1, buttons.getChildCount());
        assertEquals("app-oppo", buttons.getChildAt(0).getTag());
        UserLogin.dismissLoginDialog();

        visitorLogin();
        // asked gathers the vendor info tries sent from here on, so its size counts how often a
        // vendor was asked.
        List<Action> asked = captureNative("sdk-get-oppo-info-try-req", "sdk-get-tap-info-try-req");
        send("user_login_show_dialog");
        // With a saved login and oppo as the sole type, the dialog request succeeds with no dialog
        // left open, after exactly one oppo info try.
        assertEquals(0, awaitReply("user_login_show_dialog").meta.errCode);
        assertEquals(1, asked.size());
        assertNull(UserLogin.loginDialog);

        replies.clear();
        // Adding the visitor type leaves the count at one, so no new vendor try is made.
        AppSDK.getInstance().getLoginConfig().setLoginOrderConfig(Arrays.asList("app-oppo", "app-visitor"));
        send("user_login_show_dialog");
        assertEquals(0, awaitReply("user_login_show_dialog").meta.errCode);
        assertEquals(1, asked.size());

        replies.clear();
        // A TapTap code reply switches the saved type to app-taptap, which is awaited by polling
        // before the dialog is asked for again.
        sendNative(new Action("native-reply-action-tap-login-code", 4, map("userName", "tap-4")));
        waitFor(() -> "app-taptap".equals(loginTp()));
        send("user_login_show_dialog");
        // No reply is awaited here, so settle lets posted work run before the second capture is
        // read.
        settle();
        assertEquals("sdk-get-tap-info-try-req", asked.get(1).action);
    }

    @Test
    public void codeRepliesMapToTheirActionAndLoginType() throws Exception {
        // Each row is a native reply, the game action it must surface as and the login type a
        // success saves; for example, native-reply-oppo-getcode gives oppo-getcode and app-oppo.
        String[][] cases = {
                {"native-reply-oppo-getcode", "oppo-getcode", "app-oppo"},
                {"native-reply-vivo-getcode", "vivo-getcode", "app-vivo"},
                {"native-reply-xiaomi-getcode", "xiaomi-getcode", "app-xiaomi"},
                {"native-reply-action-douyin-login-code", "douyin-getcode", "app-douyin"},
                {"native-reply-action-tap-login-code", "taptap-getcode", "app-taptap"},
        };
        for (String[] c : cases) {
            Action failed = new Action(c[0], 8, new HashMap<>());
            failed.meta = new Action.ActionMeta(5, "denied");
            sendNative(failed);
            assertEquals(c[1], 5, awaitReply(c[1]).meta.errCode);
            replies.clear();
            // A reply without meta is a success. Its own name fills code and userName only so that
            // both are non-empty.
            sendNative(new Action(c[0], 8, map("code", c[0], "userName", c[0])));
            assertEquals(c[1], 0, awaitReply(c[1]).meta.errCode);
            assertEquals(c[2], loginTp());
            replies.clear();
        }
        // While loggingIn is set, a failure becomes a toast of its errMsg and no reply goes to the
        // game.
        UserLogin.loggingIn = true;
        Action failed = new Action("native-reply-oppo-getcode", 8, new HashMap<>());
        failed.meta = new Action.ActionMeta(5, "denied");
        sendNative(failed);
        settle();
        assertEquals("denied", ShadowToast.getTextOfLatestToast());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void oneKeyFailureReopensTheMobileDialogOnlyForItsCodes() throws Exception {
        UserLogin.loggingIn = true;
        AppSDK.getInstance().getLoginConfig().setDialogHiddenClose(true);
        // The failed action is reused with its meta swapped. Code 10029 reopens the dialog on the
        // mobile view with close hidden, and code 1 opens nothing. With loggingIn off, code 1
        // reaches the game as start_onekey_auth.
        Action failed = new Action("native-reply-start-onekey-auth", 6, new HashMap<>());
        failed.meta = new Action.ActionMeta(10029, "no sim");
        sendNative(failed);
        assertEquals(View.VISIBLE, dialogView(R.id.login_mobile).getVisibility());
        assertEquals(View.GONE, dialogView(R.id.login_close).getVisibility());
        UserLogin.dismissLoginDialog();
        failed.meta = new Action.ActionMeta(1, "other");
        sendNative(failed);
        assertNull(UserLogin.loginDialog);
        UserLogin.loggingIn = false;
        sendNative(failed);
        assertEquals(1, awaitReply("start_onekey_auth").meta.errCode);
    }

    @Test
    public void tryLoginFallsBackToTheDialog() throws Exception {
        Action action = new Action("user_login_show_dialog", 1, new HashMap<>());
        UserLogin.tryLogin(action);
        assertTrue(UserLogin.loginDialog.isShowing());
        UserLogin.dismissLoginDialog();

        visitorLogin();
        server.stop();
        // A fresh server does not know the visitor's token, so the saved login fails; BaseUrl is
        // pointed at it so that requests reach it.
        server = StubServer.start();
        AppSDK.getInstance().getAppSDKConfig().BaseUrl = server.baseUrl();
        UserLogin.tryLogin(action);
        // The dialog appears only after the network answer, hence waitFor. The stopped-server case
        // must end the same way, and neither case replies to the game.
        waitFor(() -> UserLogin.loginDialog != null);
        assertNotNull("token unknown to the server", UserLogin.loginDialog);
        UserLogin.dismissLoginDialog();

        server.stop();
        UserLogin.tryLogin(action);
        waitFor(() -> UserLogin.loginDialog != null);
        assertNotNull("server down", UserLogin.loginDialog);
        assertTrue(replies.isEmpty());
    }

    @Test
    public void realNameResultBranches() throws Exception {
        Utils.setObjectByKey("sdk_info", new Gson().fromJson("{\"uniqueId\":\"u1\",\"birthday\":\"2000-01-01\"}", CombSdkInfo.class));
        Utils.setObjectByKey("sdk_last_info", new EnvCombSdkInfo());
        // loginResultAction, with tag 9, is the login reply held back until real-name is settled;
        // sdk_info starts with birthday 2000-01-01.
        UserLogin.loginResultAction = new Action("user-visitorlogin", 9, map("uniqueId", "u1"));
        List<Action> sent = captureNative("native-show-real-name-auth", "native-show-dialog", "native-start-heart-beat");

        Action config = new Action("native-addiction-config", 0, map("realName", true));
        // A config with no meta or with a non-zero errCode sends nothing to native or to the game.
        config.meta = null;
        UserLogin.handleRealNameResult(config);
        config.meta = new Action.ActionMeta(1, "config failed");
        UserLogin.handleRealNameResult(config);
        assertTrue(sent.isEmpty());

        // realName true asks native for auth with close hidden and still holds the reply back.
        config.meta = new Action.ActionMeta(0, "ok");
        UserLogin.handleRealNameResult(config);
        assertEquals("native-show-real-name-auth", sent.get(0).action);
        assertEquals(true, sent.get(0).extra.get("isHiddenClose"));
        assertTrue(replies.isEmpty());

        sent.clear();
        // realName false releases the held reply and starts the heartbeat.
        config = new Action("native-addiction-config", 0, map("realName", false));
        config.meta = new Action.ActionMeta(0, "ok");
        UserLogin.handleRealNameResult(config);
        assertEquals(1, replies.size());
        assertEquals(9, replies.get(0).tag);
        assertEquals("native-start-heart-beat", sent.get(0).action);

        sent.clear();
        // When the user is real-named in another game, a notice is shown and sdk_info is marked
        // real-named, with birthday 1990-05-06 replacing 2000-01-01; then the heartbeat starts.
        config = new Action("native-addiction-config", 0, map("realName", true, "realNameOtherGame", true, "birthday", "1990-05-06"));
        config.meta = new Action.ActionMeta(0, "ok");
        UserLogin.handleRealNameResult(config);
        assertEquals("native-show-dialog", sent.get(0).action);
        assertTrue(((String) sent.get(0).extra.get("message")).contains("示例平台"));
        CombSdkInfo info = Utils.getObjectByKey("sdk_info", CombSdkInfo.class);
        assertTrue(info.isRealName());
        assertEquals("1990-05-06", info.getBirthday());
        assertEquals("native-start-heart-beat", sent.get(1).action);
    }

    @Test
    public void saveLoginCacheBuildsTheLastInfoWhenTheServerSendsNone() {
        Gson gson = new Gson();
        String comb = "\"combUser\":{\"uniqueId\":\"u1\",\"token\":\"t1\"},\"combSdkInfo\":{\"uniqueId\":\"u1\","
                + "\"loginTp\":\"app-qq\",\"originalChannel\":\"ch\",\"realName\":true,\"isNewUser\":true}";
        // Without envCombSdkInfo, the last info is built from combSdkInfo by copying loginTp,
        // originalChannel and isNewUser; the token and platform id are saved as well.
        UserLogin.saveLoginCache(gson.fromJson("{" + comb + "}", LoginData.class));
        EnvCombSdkInfo last = Utils.getObjectByKey("sdk_last_info", EnvCombSdkInfo.class);
        assertEquals("app-qq", last.getLoginTp());
        assertEquals("ch", last.getOriginalChannel());
        assertTrue(last.getIsNewUser());
        assertEquals("t1", Utils.getObjectByKey("userinfo", UserInfo.class).getToken());
        assertEquals("u1", AppSDK.getInstance().getUserMessage().getPlatformId());
        assertTrue(Utils.getPreString("allInfo").contains("t1"));

        // A server-sent envCombSdkInfo is stored as given, so isNewUser, which is absent there,
        // reads false despite combSdkInfo's true.
        UserLogin.saveLoginCache(gson.fromJson("{" + comb + ",\"envCombSdkInfo\":{\"uniqueId\":\"u2\",\"loginTp\":\"app-we\"}}", LoginData.class));
        last = Utils.getObjectByKey("sdk_last_info", EnvCombSdkInfo.class);
        assertEquals("app-we", last.getLoginTp());
        assertFalse(last.getIsNewUser());
    }

    @Test
    public void needsLoginUnlessNoLoginIsOne() {
        UserActionResponse user = UserActionResponse.getInstance();
        // Only a noLogin of "1" skips login; "2", a missing key and a null extra all need it.
        assertFalse(user.needsLogin(new Action("native-reply-wx-getcode", 0, map("noLogin", "1"))));
        assertTrue(user.needsLogin(new Action("native-reply-wx-getcode", 0, map("noLogin", "2"))));
        assertTrue(user.needsLogin(new Action("native-reply-wx-getcode", 0, new HashMap<>())));
        assertTrue(user.needsLogin(new Action("native-reply-wx-getcode", 0, null)));
    }
}
