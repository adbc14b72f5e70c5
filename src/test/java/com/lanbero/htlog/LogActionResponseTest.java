/*
 * Tests LogActionResponse, which turns game and native actions into log uploads. Game logs, native
 * htlog events and account changes all flow into batches posted to the comb endpoint, and the
 * helpers find those batches by event name in the bodies the stub server recorded. Other tests
 * cover the one-time activation and supplement uploads, APM reports of failed requests, the
 * AppLogKey gate on app-log requests, and IP fetching that copes with empty answers.
 */
package com.lanbero.htlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.utils.HTLogUtils;
import com.lanbero.stubs.StubServer;
import com.lanbero.testing.SdkTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogActionResponseTest extends SdkTestBase {
    private static final String COMB = "/htlog/api/v1/log/comb";

    /** The first uploaded batch that carries an event of this name. */
    private JsonObject awaitBatchWith(String eventName) throws InterruptedException {
        // Polls because batches go out on the reporter's own cycle, not at dispatch.
        waitFor(() -> server.requests(COMB).stream().anyMatch(r -> r.body().contains("\"" + eventName + "\"")));
        StubServer.Req req = server.requests(COMB).stream()
                .filter(r -> r.body().contains("\"" + eventName + "\"")).findFirst().get();
        return JsonParser.parseString(req.body()).getAsJsonObject();
    }

    private static JsonObject log(JsonObject batch, String eventName) {
        // Fails with the event name as the message, so a missing log is named in the test failure.
        for (var element : batch.getAsJsonArray("logs")) {
            if (eventName.equals(element.getAsJsonObject().get("eventName").getAsString())) {
                return element.getAsJsonObject();
            }
        }
        throw new AssertionError(eventName);
    }

    @Test
    public void htlogReportUploadsTheGamesLogsInOneBatch() throws Exception {
        List<Object> logs = new ArrayList<>();
        logs.add(map("eventType", "track", "eventName", "level_up", "property", map("level", 3)));
        logs.add(map("eventType", "track", "eventName", "shop"));
        // Both game logs arrive in one htlog-report action and must land in the same batch.
        send("htlog-report", map("logs", logs));
        JsonObject batch = awaitBatchWith("level_up");
        log(batch, "shop");
        JsonObject levelUp = log(batch, "level_up");
        // The SDK fills in logId, a positive timestamp and the sdk_client extra for track events,
        // and the property keeps the number 3.
        assertFalse(levelUp.get("logId").getAsString().isEmpty());
        assertTrue(levelUp.get("timestamp").getAsLong() > 0);
        assertEquals("app", levelUp.getAsJsonObject("extra").get("sdk_client").getAsString());
        assertEquals("3", levelUp.getAsJsonObject("property").get("level").toString());
        assertEquals("demo-game", batch.get("gameId").getAsString());
        // No account id has been set yet, so the batch carries no accountId field.
        assertFalse(batch.has("accountId"));
    }

    @Test
    public void userAccountIdRepliesAndTheNextBatchCarriesIt() throws Exception {
        send("user_account_id", map("userAccountId", "u1", "isForce", true));
        Action reply = awaitReply("user_account_id");
        // The reply has no meta and keeps the tag 7 that send uses.
        assertNull(reply.meta);
        assertEquals(7, reply.tag);
        // logType is given as 0.0, the form a number takes after JSON parsing.
        send("report_log_post", map("eventType", "track", "eventName", "after_account", "logType", 0.0));
        JsonObject batch = awaitBatchWith("after_account");
        assertEquals("u1", batch.get("accountId").getAsString());
        assertTrue(batch.get("isForce").getAsBoolean());
        // A logType of 0 or less becomes 2.
        assertEquals(2, log(batch, "after_account").get("logType").getAsInt());
    }

    @Test
    public void htLogEventsReachTheReporterAsNativeHtlog() throws Exception {
        // htLogEvent goes through the native-htlog action and gives the event the type track.
        HTLogUtils.htLogEvent("sdk_custom", map("level", 3), null);
        JsonObject event = log(awaitBatchWith("sdk_custom"), "sdk_custom");
        assertEquals("track", event.get("eventType").getAsString());
        assertEquals(3, event.getAsJsonObject("property").get("level").getAsInt());
    }

    @Test
    public void activationAndOaidSupplementGoOutOnce() throws Exception {
        // The activation from start-up has already gone out, so a second native-event-active must
        // not repeat it.
        awaitRequest("/wxlog/api/v1/log/app/promptly", 1);
        sendNative("native-event-active", null);
        sendNative("native-user-login", null);
        // The first login after activation sends the supplement with the config's
        // activeLoginMatchId, and a later login sends nothing.
        StubServer.Req supplement = awaitRequest("/wxlog/api/v1/log/app/active/supplement", 1);
        assertEquals(AppSDK.getInstance().getAppSDKConfig().activeLoginMatchId, supplement.get("activeLoginMatchId"));
        sendNative("native-user-login", null);
        settle();
        assertEquals(1, server.requests("/wxlog/api/v1/log/app/promptly").size());
        assertEquals(1, server.requests("/wxlog/api/v1/log/app/active/supplement").size());
    }

    @Test
    public void apmReportsFailedRequestsButNotItsOwn() throws Exception {
        // A failure of the APM collect URL itself is not reported, so only the second failure is
        // uploaded, its error carried as msg.
        sendNative("native-action-apm", map("url", "https://x.example/apm/api/v1/collect", "error", "e0"));
        sendNative("native-action-apm", map("url", "https://x.example/a", "error", "timeout", "method", "GET"));
        StubServer.Req apm = awaitRequest("/apm/api/v1/collect", 1);
        JsonObject ext = JsonParser.parseString(apm.body()).getAsJsonObject()
                .getAsJsonArray("logs").get(0).getAsJsonObject().getAsJsonObject("ext");
        assertEquals("https://x.example/a", ext.get("url").getAsString());
        assertEquals("timeout", ext.get("msg").getAsString());
        settle();
        assertEquals(1, server.requests("/apm/api/v1/collect").size());
    }

    @Test
    public void applogRegisterPayAndInitRequestNeedAnAppLogKey() throws Exception {
        sendNative("native-applog-register", map("type", "app-we"));
        sendNative("native-applog-pay", map("type", "p1", "state", true, "orderId", "o1", "money", 600.0));
        LogActionResponse.getInstance().initRequest();
        // With an AppLogKey set, register, pay and initRequest each send one request, and money
        // 600.0 goes out as 600.
        assertEquals("app-we", awaitRequest("/wxlog/api/v1/log/app/applog/init", 1).get("appId"));
        StubServer.Req pay = awaitRequest("/wxlog/api/v1/log/app/pay/order/log", 1);
        assertEquals("o1", pay.get("orderId"));
        assertEquals("600", pay.get("money"));
        assertEquals("demo-game", awaitRequest("/wxlog/api/v1/log/app/init", 1).get("gameId"));

        // An empty AppLogKey suppresses all three, so each count stays at one.
        AppSDK.getInstance().getAppSDKConfig().AppLogKey = "";
        sendNative("native-applog-register", map("type", "app-qq"));
        sendNative("native-applog-pay", map("type", "p2", "state", false, "orderId", "o2", "money", 1.0));
        LogActionResponse.getInstance().initRequest();
        settle();
        assertEquals(1, server.requests("/wxlog/api/v1/log/app/applog/init").size());
        assertEquals(1, server.requests("/wxlog/api/v1/log/app/pay/order/log").size());
        assertEquals(1, server.requests("/wxlog/api/v1/log/app/init").size());
    }

    @Test
    public void fetchIpKeepsTheAddressAndCallsBack() throws Exception {
        AtomicBoolean called = new AtomicBoolean();
        LogActionResponse.getInstance().fetchIp(action -> called.set(true));
        waitFor(called::get);
        // The stub answers the IP request with the loopback address, which is stored as ipV6.
        assertEquals("127.0.0.1", AppSDK.getInstance().getAppSDKConfig().ipV6);

        // Answers without data (IP, switches) and a failed request with no callback crash nothing.
        HttpServer noData = answerAllWith("{\"meta\":{\"errCode\":0}}");
        called.set(false);
        LogActionResponse.getInstance().fetchIp(action -> called.set(true));
        waitFor(called::get);
        LogActionResponse.getInstance().handleSwitches();
        settle();
        noData.stop(0);
        // Once the temporary server stops, a failing fetch with a null callback must not throw,
        // and the stored address stays as it was.
        LogActionResponse.getInstance().fetchIp(null);
        settle();
        assertEquals("127.0.0.1", AppSDK.getInstance().getAppSDKConfig().ipV6);
    }
}
