package com.alipay.ad.gro.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanbero.example.GameActivity;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.beans.AdData;
import com.lanbero.gamesdk.common.beans.HTLog;
import com.lanbero.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdvBridgeTest {
    private static final String PLAY_FAILED = "show_ad onRewardedVideoAdPlayFailed";
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private StubServer server;

    /** Records the native actions that the ad code sends out. */
    public static class Natives extends ActionResponse {
        static final List<Action> seen = new ArrayList<>();

        public Natives() throws SingletonException {
        }

        @Override
        public void registerAction() {
            ActionCenter.getInstance().addAction("native-action-upload-info", this);
            ActionCenter.getInstance().addAction("native-htlog", this);
        }

        @Override
        public void onNativeAction(Action action) {
            seen.add(action);
        }
    }

    @Before
    public void start() throws Exception {
        clear(ActionResponse.class, null, "INSTANCES");
        clear(ActionCenter.class, ActionCenter.getInstance(), "responses");
        AppSDK.getInstance().getAdConfig().getAdDataMap().clear();
        AdvBridge.clearCache();
        server = StubServer.start();
        GameActivity.serverBaseUrl = server.baseUrl();
        GameActivity.replies = a -> replies.add(a.action + " " + (a.extra == null ? null : a.extra.get("callbackName")));
        Robolectric.buildActivity(GameActivity.class).setup();
        ActionResponse.getInstance(Natives.class).registerAction();
        Natives.seen.clear();
        waitFor(() -> AppSDK.getInstance().getAdConfig().getAdDataMap().containsKey("reward_gold"));
        replies.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void initFillsAdConfigFromServer() {
        AdData ad = AppSDK.getInstance().getAdConfig().getAdDataMap().get("reward_gold");
        assertEquals("102000001", ad.getGroMoreAndroidAdId());
        assertEquals("reward_video", ad.getAdShowTp());
        assertEquals("groMoreAndroidAdId", server.requests("/comb-ad-server").get(0).get("adTp"));
    }

    @Test
    public void preloadAnswersLoadedOrFailedForUnknownPlacementOrType() {
        send("preload_ad", "reward_gold");
        assertTrue(AdvBridge.rewardVideoWrappers.containsKey("reward_gold"));
        send("preload_ad", "unknown");
        send("preload_ad", "banner_home");
        send("preload_ad", "");
        assertEquals(List.of("preload_ad onAdLoaded", "preload_ad onAdFailed", "preload_ad onAdFailed",
                "preload_ad onAdFailed"), replies);
    }

    @Test
    public void showPlaysWithWrapperDelaysAroundRewardAndUploadsReward() {
        send("preload_ad", "reward_gold");
        replies.clear();
        send("show_ad", "reward_gold");
        assertEquals(List.of("show_ad onRewardedVideoAdPlayStart", "show_ad onReward"), replies);
        idleFor(99);
        assertEquals(2, replies.size());
        idleFor(1);
        assertEquals("show_ad onRewardedVideoAdClosed", replies.get(2));
        idleFor(899);
        assertEquals(3, replies.size());
        idleFor(1);
        assertEquals("show_ad onRewardedVideoAdPlayEnd", replies.get(3));

        List<Map<String, Object>> uploads = new ArrayList<>();
        for (Action a : Natives.seen)
            if (a.action.equals("native-action-upload-info"))
                uploads.add(a.extra);
        assertEquals(2, uploads.size());
        assertEquals("onRewardedVideoAdPlayStart", uploads.get(0).get("callbackName"));
        Map<String, Object> reward = uploads.get(1);
        assertEquals("onReward", reward.get("callbackName"));
        assertEquals("102000001", reward.get("slotId"));
        assertEquals("reward_gold", reward.get("adUnitId"));
        assertEquals("demo-game", reward.get("adGameId"));
    }

    @Test
    public void showWithoutCachedAdFailsAndPreloads() {
        send("show_ad", "");
        assertEquals(List.of(PLAY_FAILED), replies);

        send("preload_ad", "reward_gold");
        send("show_ad", "reward_gold");
        idleFor(1000);
        replies.clear();
        send("show_ad", "reward_gold");
        assertEquals(List.of(PLAY_FAILED, "preload_ad onAdLoaded"), replies);

        AdvBridge.clearCache();
        replies.clear();
        send("show_ad", "reward_gold");
        assertEquals(List.of(PLAY_FAILED, "preload_ad onAdLoaded"), replies);
    }

    @Test
    public void destroyAllKeepsEntriesButTheirAdsNoLongerPlay() {
        send("preload_ad", "reward_gold");
        replies.clear();
        AdvBridge.destroyAll();
        send("show_ad", "reward_gold");
        idleFor(1000);
        assertEquals(List.of(PLAY_FAILED), replies);
    }

    @Test
    public void helperLooksUpConfigAndCutsLongPayloads() {
        assertEquals("102000001", GroMoreAdHelper.resolveAdId("reward_gold"));
        assertEquals("unknown", GroMoreAdHelper.resolveAdId("unknown"));
        assertEquals("banner", GroMoreAdHelper.getAdShowType("banner_home"));
        assertNull(GroMoreAdHelper.getAdShowType("unknown"));

        String edge = "y".repeat(2048);
        GroMoreAdHelper.reportAdStateWithCallback("load_fail", "p", "x".repeat(3000));
        GroMoreAdHelper.reportAdStateWithCallback("load_fail", "p", edge);
        GroMoreAdHelper.reportAdState("show_fail", "");
        List<Map<String, Object>> props = new ArrayList<>();
        for (Action a : Natives.seen)
            props.add(((HTLog) a.extra.get("htlog")).property);
        assertEquals(3, props.size());
        assertEquals(2000, ((String) props.get(0).get("ad_callback")).length());
        assertEquals(edge, props.get(1).get("ad_callback"));
        assertFalse(props.get(2).containsKey("ad_callback"));
    }

    private void send(String name, String placementId) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("placementId", placementId);
        ActionCenter.getInstance().dispatchActionToResponses(new Action(name, 7, extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void clear(Class<?> owner, Object instance, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        ((Map<?, ?>) field.get(instance)).clear();
    }
}
