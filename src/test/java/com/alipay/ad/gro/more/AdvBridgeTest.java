/*
 * Exercises the ad bridge through the action center. Each test dispatches preload_ad or show_ad
 * actions carrying a placementId, drains the Robolectric main looper, and compares the callbacks
 * that the caller callback recorded. Setup clears the static wrapper cache and waits until the ad
 * config fetched from the server holds reward_gold, so every test starts with a loaded config and
 * an empty cache. Callbacks timed after a show are checked by moving the main looper's clock in
 * small steps. Uploads are read back from the requests the stub server recorded.
 */
package com.alipay.ad.gro.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.beans.AdData;
import com.lanbero.gamesdk.common.beans.HTLog;
import com.lanbero.stubs.StubServer;
import com.lanbero.testing.SdkTestBase;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdvBridgeTest extends SdkTestBase {
    /**
     * The reply expected whenever show_ad finds no playable ad, whether the placement is empty,
     * already shown, cleared or destroyed.
     */
    private static final String PLAY_FAILED = "show_ad onRewardedVideoAdPlayFailed";
    /** The replies as "action callbackName", read when they come, as the ad code reuses its action. */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /** The ad state logs that the ad code sends out. */
    private List<Action> natives;

    @Before
    public void waitForAdConfig() throws Exception {
        // The wrapper map is static, so clearing it first keeps ads loaded by an earlier test out
        // of this one.
        AdvBridge.clearCache();
        // The tests assume the reward_gold placement is configured, and waiting here keeps them
        // from racing the config request.
        waitFor(() -> AppSDK.getInstance().getAdConfig().getAdDataMap().containsKey("reward_gold"));
        natives = captureNative("native-htlog");
        // A reply without extra is recorded as "action null", so an unexpected bare reply still
        // shows up in the list comparisons.
        ActionCenter.getInstance().setCallerCallback(a -> calls.add(a.action + " " + (a.extra == null ? null : a.extra.get("callbackName"))));
    }

    @Test
    public void initFillsAdConfigFromServer() {
        AdData ad = AppSDK.getInstance().getAdConfig().getAdDataMap().get("reward_gold");
        // The ad id and show type come from the server config, and the first recorded comb ad
        // request, sent during startup, asks for the groMoreAndroidAdId type.
        assertEquals("102000001", ad.getGroMoreAndroidAdId());
        assertEquals("reward_video", ad.getAdShowTp());
        assertEquals("groMoreAndroidAdId", server.requests("/comb-ad-server").get(0).get("adTp"));
    }

    @Test
    public void preloadAnswersLoadedOrFailedForUnknownPlacementOrType() {
        send("preload_ad", "reward_gold");
        // A successful preload leaves a wrapper in the static map, keyed by the placement id.
        assertTrue(AdvBridge.rewardVideoWrappers.containsKey("reward_gold"));
        // An unknown placement, a placement whose show type is banner rather than reward video,
        // and an empty id each reply onAdFailed. The replies stay in dispatch order because send
        // drains the looper after each dispatch.
        send("preload_ad", "unknown");
        send("preload_ad", "banner_home");
        send("preload_ad", "");
        assertEquals(List.of("preload_ad onAdLoaded", "preload_ad onAdFailed", "preload_ad onAdFailed",
                "preload_ad onAdFailed"), calls);
    }

    @Test
    public void showPlaysWithWrapperDelaysAroundRewardAndUploadsReward() throws Exception {
        send("preload_ad", "reward_gold");
        calls.clear();
        send("show_ad", "reward_gold");
        // Start and reward reply at once during the show, before any looper time passes.
        assertEquals(List.of("show_ad onRewardedVideoAdPlayStart", "show_ad onReward"), calls);
        // The close is posted 100 ms after the show: at 99 ms only two replies exist, and the
        // hundredth millisecond releases the third.
        idleFor(99);
        assertEquals(2, calls.size());
        idleFor(1);
        assertEquals("show_ad onRewardedVideoAdClosed", calls.get(2));
        // PlayEnd comes 900 ms after the close, 1000 ms after the show in total, so 899 ms still
        // leaves the count at three.
        idleFor(899);
        assertEquals(3, calls.size());
        idleFor(1);
        assertEquals("show_ad onRewardedVideoAdPlayEnd", calls.get(3));

        // Both uploads reach the log server as promptly logs, through the start's registration.
        String promptly = "/wxlog/api/v1/log/app/promptly";
        // The uploads go out over background HTTP, so the test polls the stub server instead of
        // draining the looper.
        waitFor(() -> server.requests(promptly).stream().anyMatch(r -> r.get("logType").equals("17"))
                && server.requests(promptly).stream().anyMatch(r -> r.get("callbackName").equals("onRewardedVideoAdPlayStart")));
        // logType 17 marks the reward upload. Its fields tie together the slot id from the config,
        // the placement and the game id.
        StubServer.Req reward = server.requests(promptly).stream().filter(r -> r.get("logType").equals("17")).findFirst().get();
        assertEquals("onReward", reward.get("callbackName"));
        assertEquals("102000001", reward.get("slotId"));
        assertEquals("reward_gold", reward.get("adUnitId"));
        assertEquals("demo-game", reward.get("adGameId"));
    }

    @Test
    public void activityDestroyReleasesTheCachedAds() {
        send("preload_ad", "reward_gold");
        assertFalse(AdvBridge.rewardVideoWrappers.isEmpty());
        // Driving the activity through pause, stop and destroy is enough to empty the static map.
        controller.pause().stop().destroy();
        assertTrue(AdvBridge.rewardVideoWrappers.isEmpty());
    }

    @Test
    public void showWithoutCachedAdFailsAndPreloads() {
        // With an empty placement only the failure reply comes and no preload follows, unlike the
        // named placement below.
        send("show_ad", "");
        assertEquals(List.of(PLAY_FAILED), calls);

        send("preload_ad", "reward_gold");
        send("show_ad", "reward_gold");
        // Running the full 1000 ms finishes the first show, so the wrapper is used up before the
        // second show.
        idleFor(1000);
        calls.clear();
        send("show_ad", "reward_gold");
        // A used-up wrapper fails the show and then reloads, and the reload replies under the
        // preload_ad name.
        assertEquals(List.of(PLAY_FAILED, "preload_ad onAdLoaded"), calls);

        // With the cache emptied, show_ad behaves the same way: a failure, then a fresh preload.
        AdvBridge.clearCache();
        calls.clear();
        send("show_ad", "reward_gold");
        assertEquals(List.of(PLAY_FAILED, "preload_ad onAdLoaded"), calls);
    }

    @Test
    public void destroyAllKeepsEntriesButTheirAdsNoLongerPlay() {
        send("preload_ad", "reward_gold");
        calls.clear();
        // destroyAll releases the ads but keeps the map entries, so show finds an entry that
        // cannot play and only fails, with no preload reply.
        AdvBridge.destroyAll();
        send("show_ad", "reward_gold");
        idleFor(1000);
        assertEquals(List.of(PLAY_FAILED), calls);
    }

    @Test
    public void helperLooksUpConfigAndCutsLongPayloads() {
        // resolveAdId falls back to the placement id itself when no config entry exists, while
        // getAdShowType returns null in that case.
        assertEquals("102000001", GroMoreAdHelper.resolveAdId("reward_gold"));
        assertEquals("unknown", GroMoreAdHelper.resolveAdId("unknown"));
        assertEquals("banner", GroMoreAdHelper.getAdShowType("banner_home"));
        assertNull(GroMoreAdHelper.getAdShowType("unknown"));

        // Exactly 2048 characters come out whole, while 3000 come out as 2000. So the cut only
        // starts above 2048 and then trims the payload to 2000.
        String edge = "y".repeat(2048);
        GroMoreAdHelper.reportAdStateWithCallback("load_fail", "p", "x".repeat(3000));
        GroMoreAdHelper.reportAdStateWithCallback("load_fail", "p", edge);
        // reportAdState without a callback payload leaves ad_callback out of the property map
        // entirely.
        GroMoreAdHelper.reportAdState("show_fail", "");
        List<Map<String, Object>> props = new ArrayList<>();
        // Each native-htlog action carries an HTLog, and its property map is what the assertions
        // read.
        for (Action a : natives)
            props.add(((HTLog) a.extra.get("htlog")).property);
        assertEquals(3, props.size());
        assertEquals(2000, ((String) props.get(0).get("ad_callback")).length());
        assertEquals(edge, props.get(1).get("ad_callback"));
        assertFalse(props.get(2).containsKey("ad_callback"));
    }

    private void send(String name, String placementId) {
        // Dispatches with tag 7, then drains the main looper so that posted replies are recorded
        // before send returns.
        ActionCenter.getInstance().dispatchActionToResponses(new Action(name, 7, map("placementId", placementId)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the paused Robolectric clock forward by the given milliseconds, running only the
        // tasks due within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
