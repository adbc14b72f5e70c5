/*
 * Covers SDK start-up as the test base runs it. That is the log module's registration with the
 * action center, the requests for the public key, pay config and code book, and the switch and
 * activation requests that follow. The second test drives activity callbacks through the
 * Robolectric controller and checks what they do to the log module and to the activation upload.
 */
package com.lanbero.gamesdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.utils.Utils;
import com.lanbero.htlog.LogActionResponse;
import com.lanbero.stubs.StubServer;
import com.lanbero.testing.SdkTestBase;

import org.junit.Test;

import java.util.Arrays;

public class AppSDKTest extends SdkTestBase {

    @Test
    public void startRegistersModulesFetchesConfigAndDispatchesGameInitAndActivation() throws Exception {
        assertTrue(ActionCenter.getInstance().getResponses().contains(LogActionResponse.getInstance()));
        // The first request to the key path asks for the login key type.
        StubServer.Req key = awaitRequest("/kms-server/api/v1/key/public", 1);
        assertEquals("login", key.get("secretKeyType"));
        awaitRequest("/pay-app-server/api/v1/gameconfigs", 1);
        waitFor(() -> AppSDK.getInstance().getPayConfig().getPayList() != null
                && AppSDK.getInstance().getCodeConfig().CodeBook != null);
        assertEquals(Arrays.asList("wxPay", "aliPay", "paypal"), AppSDK.getInstance().getPayConfig().getPayList());
        // The code book fetched during start is a 32-character string.
        assertEquals(32, AppSDK.getInstance().getCodeConfig().CodeBook.length());
        // native-game-init asks for the SDK_TIME switch; native-event-active sends the activation.
        assertTrue(awaitRequest("/comb-custom-switch-server/", 1).body().contains("SDK_TIME"));
        assertTrue(awaitRequest("/wxlog/api/v1/log/app/promptly", 1).body().contains("\"logType\":1000"));
    }

    @Test
    public void activityEventsReachTheModules() throws Exception {
        // Pausing only yields the sdk_time log once the switch state is 1, so the test waits for
        // that first.
        waitFor(() -> LogActionResponse.getInstance().switchState == 1);
        controller.pause();
        waitFor(() -> server.requests("/htlog/api/v1/log/comb").stream().anyMatch(r -> r.body().contains("sdk_time")));

        // The permission result 10018 sends the activation when it has not gone out yet.
        awaitRequest("/wxlog/api/v1/log/app/promptly", 1);
        // Resetting the stored flag makes the activation look unsent, so the permission result for
        // request code 10018 posts a second promptly log.
        Utils.putPreBoolean("sdk_active", false);
        controller.get().onRequestPermissionsResult(10018, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        awaitRequest("/wxlog/api/v1/log/app/promptly", 2);
    }
}
