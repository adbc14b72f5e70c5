/*
 * Checks the TapTap actions from request to reply: send() dispatches game actions and sendNative()
 * native ones, and tests read the replies list and nativeReplies, the captured login-code and
 * tap-info replies. Most achievement tests first log in through native-req-action-tap-login-code,
 * since before login achievement calls answer with errors. The @After logout keeps one test's
 * TapTap account out of the next, because that account lives in the TapTap login singleton, which
 * startSdk does not reset.
 */
package com.lanbero.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.utils.Utils;
import com.lanbero.testing.SdkTestBase;
import com.lanbero.user.UserLogin;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.login.internal.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TapTapActionResponseTest extends SdkTestBase {
    /**
     * Native replies to tap login and tap-info requests, in arrival order.
     */
    private List<Action> nativeReplies;

    @Before
    public void listenToNativeReplies() throws Exception {
        nativeReplies = captureNative("native-reply-action-tap-login-code", "sdk-get-tap-info-try-reply");
        // Runs the looper for half a second of its clock so work queued during setup is done
        // before the test acts.
        idle();
    }

    @After
    public void logout() {
        TapTapLogin.logout();
    }

    /**
     * Asks for a tap login code as the native side does; the reply lands in nativeReplies.
     */
    private void login() throws InterruptedException {
        sendNative("native-req-action-tap-login-code", map());
    }

    @Test
    public void gameInitRepliesAchievementsUntilDestroy() throws Exception {
        login();
        // Before onDestroy, unlocking first_win replies once, with the name the server gives it.
        send("taptap-achievement", "achievementId", "first_win");
        assertEquals(1, replies("taptap-achievement").size());
        assertEquals("First win", replies("taptap-achievement").get(0).extra.get("achievementName"));

        // After onDestroy the increment still reaches the server, its only such request here, but
        // the game gets no further reply.
        AppSDK.getInstance().onDestroy();
        send("taptap-achievement", "achievementId", "collector", "step", 1);
        assertEquals(1, server.requests("/achievement/v1/increment").size());
        assertEquals(1, replies("taptap-achievement").size());
    }

    @Test
    public void tapLoginCodeRepliesTheAccountAndKeepsIt() throws Exception {
        // A cached account without an access token logs in again.
        LoginManager.INSTANCE.setCurrentTapAccount(new TapTapAccount("o1", "n1", null));
        // Two logins give two replies, and the second carries the same access token as the first.
        login();
        login();
        assertEquals(2, nativeReplies.size());
        Action first = nativeReplies.get(0);
        assertEquals("native-reply-action-tap-login-code", first.action);
        assertNotNull(first.extra.get("taptapMacKey"));
        assertNotNull(first.extra.get("userName"));
        assertEquals(first.extra.get("taptapAccessToken"), nativeReplies.get(1).extra.get("taptapAccessToken"));
    }

    @Test
    public void tapInfoTryDropsStoredInfoOnlyWithoutAccount() throws Exception {
        // As the login module's auto login does before it asks.
        UserLogin.pendingTryLoginAction = new Action("user_login_show_dialog", 1, new HashMap<>());
        // With a pending try-login action and no TapTap account, a tap-info try empties the stored
        // userinfo.
        Utils.putPreString("userinfo", "{}");
        sendNative("sdk-get-tap-info-try-req", map());
        assertEquals("sdk-get-tap-info-try-reply", nativeReplies.get(0).action);
        assertEquals("", Utils.getPreString("userinfo"));

        // Once logged in, the same request leaves userinfo as it was.
        login();
        Utils.putPreString("userinfo", "{}");
        sendNative("sdk-get-tap-info-try-req", map());
        assertEquals("{}", Utils.getPreString("userinfo"));
    }

    @Test
    public void shareCopiesImagesToCacheAndRepliesTheCode() throws Exception {
        // A three-byte file in the files dir; sharing copies it into cache/TapTapShare, sends a
        // FileProvider uri of the copy and deletes the original.
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        send("share-to-taptap", "imagePaths", new ArrayList<>(List.of(image.getPath())), "title", "Hi");
        assertEquals(0, replies("share-to-taptap").get(0).meta.errCode);
        Intent sent = shadowOf(controller.get()).getNextStartedActivity();
        Uri uri = sent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        File[] copies = new File(controller.get().getCacheDir(), "TapTapShare").listFiles();
        assertEquals(1, copies.length);
        assertEquals(FileProvider.getUriForFile(controller.get(), "com.lanbero.gamesdk.fileProvider", copies[0]), uri);
        assertFalse(image.exists());

        // An empty list answers -98 and the deleted original, now missing, answers -97; they are
        // replies 1 and 2 after the first share.
        send("share-to-taptap", "imagePaths", new ArrayList<>());
        send("share-to-taptap", "imagePaths", new ArrayList<>(List.of(image.getPath())));
        assertEquals(-98, replies("share-to-taptap").get(1).meta.errCode);
        assertEquals(-97, replies("share-to-taptap").get(2).meta.errCode);
    }

    @Test
    public void skipTapTapOpensTheUpdatePage() throws Exception {
        // The started VIEW intent asks for the update page through open_feat=toUpdate.
        send("skip-taptap");
        Intent sent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertTrue(sent.getDataString().contains("open_feat=toUpdate"));
    }

    @Test
    public void dynamicActionsReplyTheMomentCallbacks() throws Exception {
        // Each dynamic answers on taptap-callback-action with its own code: open_dynamic 1,
        // request_dynamic 6, entre_dynamic_scene 3, publish_dynamic 4, close_dynamic_scene 2, and
        // the entre_dynamic_scene reply carries the scene id as msg.
        for (String dynamic : Arrays.asList("open_dynamic", "request_dynamic", "entre_dynamic_scene", "publish_dynamic", "close_dynamic_scene"))
            send("taptap-dynamic-action", "dynamic", dynamic, "scene_id", "s1", "title", "my post");
        List<Object> codes = new ArrayList<>();
        for (Action a : replies("taptap-callback-action"))
            codes.add(a.extra.get("code"));
        assertEquals(Arrays.asList(1, 6, 3, 4, 2), codes);
        assertEquals("s1", replies("taptap-callback-action").get(2).extra.get("msg"));
    }

    @Test
    public void achievementStepsRunToTheUnlock() throws Exception {
        // Before login, a call without achievementId answers -1 and a step call answers an errMsg
        // ending in 80001; replies is then cleared so indexes restart.
        send("taptap-achievement");
        assertEquals(-1, replies("taptap-achievement").get(0).meta.errCode);
        send("taptap-achievement", "achievementId", "collector", "step", 2);
        assertTrue(replies("taptap-achievement").get(1).meta.errMsg.endsWith("80001"));
        replies.clear();

        login();
        // Three steps of 2 give totals 2, 4 and 6; reaching 6 also unlocks collector, so the third
        // send yields a second reply at 6.
        for (int i = 0; i < 3; i++)
            send("taptap-achievement", "achievementId", "collector", "step", 2);
        List<Object> steps = new ArrayList<>();
        for (Action a : replies("taptap-achievement"))
            steps.add(a.extra.get("totalStep"));
        assertEquals(Arrays.asList(2L, 4L, 6L, 6L), steps);
    }

    @Test
    public void theUnlockThatCompletesAllRepliesThePlatinumAchievement() throws Exception {
        login();
        // Three unlocks give three replies; the third completes the set and adds a fourth, the
        // platinum one.
        for (String id : Arrays.asList("first_win", "veteran", "collector"))
            send("taptap-achievement", "achievementId", id);
        List<Action> got = replies("taptap-achievement");
        assertEquals(4, got.size());
        assertEquals("PLATINUM", got.get(3).extra.get("type"));
        assertEquals("platinum", got.get(3).extra.get("achievementId"));
    }

    @Test
    public void toastFollowsTheToastAction() throws Exception {
        login();
        // Toast type 1 suppresses the unlock toast and type 0 restores it, so only the collector
        // unlock at step 6 shows one.
        send("taptap-achievement-toast", "type", 1);
        send("taptap-achievement", "achievementId", "first_win");
        assertEquals(0, ShadowToast.shownToastCount());
        send("taptap-achievement-toast", "type", 0);
        send("taptap-achievement", "achievementId", "collector", "step", 6);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Collector"));
    }

    @Test
    public void achievementPageShowsTheWebPageWithoutClient() throws Exception {
        login();
        // Without the client app the page opens as a fragment tagged achv_page in the game
        // activity.
        send("show-taptap-achievement-page");
        assertNotNull(controller.get().getFragmentManager().findFragmentByTag("achv_page"));
    }

    @Test
    public void reviewOpensTheClientReviewPage() throws Exception {
        send("taptap-review-action");
        // The review intent is started from the application, not the activity, and names the
        // client id.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(sent.getDataString().contains("client_id=demo-taptap-client"));
    }
}
