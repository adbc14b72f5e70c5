/*
 * Tests the TapTap achievement module end to end. Each test signs in with a native TapTap login
 * request, sends taptap-achievement actions, then checks the replies, the pending records in
 * AchievementDataStore and the requests the stub server received. Network loss is faked by
 * clearing the active network in Robolectric's connectivity shadow. The logout after each test
 * keeps one test's account out of the next.
 */
package com.taptap.sdk.achievement.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.testing.SdkTestBase;
import com.sun.net.httpserver.HttpServer;
import com.taptap.sdk.achievement.TapAchievementCallback;
import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.achievement.TapTapAchievementResult;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TapAchievementRulesTest extends SdkTestBase {

    @After
    public void logout() {
        TapTapLogin.logout();
    }

    private void login() throws InterruptedException {
        sendNative("native-req-action-tap-login-code", map());
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The store gives null when nothing is pending, so an empty object lets has() be asked either
     * way.
     */
    private static JSONObject pendingUnlocks() throws Exception {
        JSONObject data = AchievementDataStore.INSTANCE.getLocalUnlockData();
        return data == null ? new JSONObject() : data;
    }

    @Test
    public void offlineRecordIsKeptAndUploadedOnTheNextCall() throws Exception {
        login();
        // The current network is kept so it can be restored once the offline step is done.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // Offline, a 2-step increment fails with a message ending in 80030, is kept as one pending
        // record and sends no request.
        send("taptap-achievement", "achievementId", "collector", "step", 2);
        assertTrue(replies("taptap-achievement").get(0).meta.errMsg.endsWith("80030"));
        assertEquals(1, AchievementDataStore.INSTANCE.getLocalIncrementData().length());
        assertTrue(server.requests("/achievement").isEmpty());

        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // The next online call first uploads the pending record with steps "2" and empties the
        // store. Reply 1 answers that upload with totalStep 2, and reply 2 answers the first_win
        // call itself.
        send("taptap-achievement", "achievementId", "first_win");
        assertEquals("2", server.requests("/achievement/v1/increment").get(0).get("steps"));
        assertEquals(0, AchievementDataStore.INSTANCE.getLocalIncrementData().length());
        assertEquals(2L, replies("taptap-achievement").get(1).extra.get("totalStep"));
        assertEquals("first_win", replies("taptap-achievement").get(2).extra.get("achievementId"));
    }

    @Test
    public void serverErrorDropsTheRecordAndParseErrorKeepsIt() throws Exception {
        login();
        // An id the server rejects fails with 80020 and is not kept for retry.
        send("taptap-achievement", "achievementId", "no_such");
        assertTrue(replies("taptap-achievement").get(0).meta.errMsg.endsWith("80020"));
        assertFalse(pendingUnlocks().has("no_such"));

        // A success whose data cannot be decoded keeps the unlock pending yet sends exactly one
        // reply. This server is stopped in finally so later tests don't reach it.
        HttpServer garbage = answerAllWith("{\"meta\":{\"errCode\":0},\"data\":{\"unexpected\":1}}");
        try {
            send("taptap-achievement", "achievementId", "undecoded");
        } finally {
            garbage.stop(0);
        }
        assertTrue(pendingUnlocks().has("undecoded"));
        assertEquals(1, replies("taptap-achievement").size());
    }

    @Test
    public void incrementRepliesStepsThenUnlockToCallbacksRegisteredOnce() throws Exception {
        login();
        List<Integer> codes = new ArrayList<>();
        TapAchievementCallback callback = new TapAchievementCallback() {
            @Override
            public void onAchievementSuccess(int code, TapTapAchievementResult result) {
                codes.add(code);
            }

            @Override
            public void onAchievementFailure(String achievementId, int errorCode, String errorMessage) {
                codes.add(errorCode);
            }
        };
        // Registering the same callback twice must not double its calls: three 4-step increments
        // give four codes, with the third call answering 70001 and then 70002. Unregistering in
        // finally keeps the callback out of other tests.
        TapTapAchievement.registerCallback(callback);
        TapTapAchievement.registerCallback(callback);
        try {
            send("taptap-achievement", "achievementId", "collector", "step", 4);
            send("taptap-achievement", "achievementId", "collector", "step", 4);
            send("taptap-achievement", "achievementId", "collector", "step", 4);
        } finally {
            TapTapAchievement.unregisterCallback(callback);
        }
        assertEquals(Arrays.asList(70002, 70002, 70001, 70002), codes);
    }

    @Test
    public void pendingRecordsBelongToTheirAccount() throws Exception {
        login();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // A record kept offline belongs to the account that made it. Signing in under another
        // client id shows no pending data, and the record is back under the first client id.
        send("taptap-achievement", "achievementId", "first_win");
        assertTrue(pendingUnlocks().has("first_win"));

        TapTapLogin.logout();
        AppSDK.getInstance().getAppSDKConfig().TapTapClientID = "other-client";
        login();
        assertNull(AchievementDataStore.INSTANCE.getLocalUnlockData());

        TapTapLogin.logout();
        AppSDK.getInstance().getAppSDKConfig().TapTapClientID = "demo-taptap-client";
        login();
        assertTrue(pendingUnlocks().has("first_win"));
    }
}
