/*
 * Gives each test a running SDK and helpers to drive it. startSdk empties the static registries,
 * starts the server and builds GameActivity, whose replies go to the replies list. Tests then call
 * send or sendNative, which dispatch an action and run the main looper, and wait with waitFor or
 * await, which step the looper's clock and sleep briefly so answers from other threads can land.
 * stopSdk destroys the activity if still alive and stops the server.
 */
package com.lanbero.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanbero.example.GameActivity;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Starts the SDK as the example game does, against a fresh stand-in server, with fresh module
 * singletons for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Tests may swap it for a new server, as the token login test does.
     */
    protected StubServer server;
    /**
     * Every reply the game activity receives, in order; the copy-on-write list lets other threads
     * add while a test iterates it.
     */
    protected final List<Action> replies = new CopyOnWriteArrayList<>();
    protected ActivityController<GameActivity> controller;
    /**
     * Tag for the next send; JUnit makes a new instance per test, so tags start at 7 in every
     * test.
     */
    private int tag = 7;

    @Before
    public void startSdk() throws Exception {
        // Emptying the static ActionResponse registry and ActionCenter's responder map lets setup
        // register fresh module responders instead of an earlier test's.
        clearMap(ActionResponse.class, "INSTANCES", null);
        clearMap(ActionCenter.class, "responses", ActionCenter.getInstance());
        // Cleared so tests can wait until the SDK loads them again from this test's server.
        AppSDK.getInstance().getCodeConfig().CodeBook = null;
        AppSDK.getInstance().getPayConfig().setPayList(null);
        AppSDK.getInstance().getAdConfig().getAdDataMap().clear();
        // Server, URL and reply sink must be set before setup, which creates, starts and resumes
        // the activity that starts the SDK.
        server = StubServer.start();
        GameActivity.serverBaseUrl = server.baseUrl();
        GameActivity.replies = replies::add;
        controller = Robolectric.buildActivity(GameActivity.class).setup();
    }

    @After
    public void stopSdk() {
        // A test may already have destroyed the activity, and it is not destroyed twice.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Reads the private field by reflection; target is null for a static field.
     */
    private static void clearMap(Class<?> owner, String name, Object target) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        ((Map<?, ?>) field.get(target)).clear();
    }

    /** Runs the main looper (100 ms of its clock a step) until the condition holds, 10 s at most. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is real time. Each step moves the looper's clock 100 ms and sleeps 20 ms so
        // HTTP threads can post answers; a condition met on the third check has seen 300 ms of
        // looper time.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for half a second of its clock, long enough for a stand-in answer. */
    protected void idle() throws InterruptedException {
        // Five steps: 500 ms of looper clock, about 100 ms of real sleep.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Lets queued work and answers settle for about a second of real time. */
    protected void settle() throws InterruptedException {
        // Twenty-five steps: 2.5 s of looper clock, about 1 s of real sleep.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
        }
    }

    /** Waits for the n-th (1-based) request whose path starts with path. */
    protected StubServer.Req awaitRequest(String path, int n) throws InterruptedException {
        // n is 1-based, so the second request is at index 1.
        waitFor(() -> server.requests(path).size() >= n);
        return server.requests(path).get(n - 1);
    }

    /** The game's replies of that name, in order. */
    protected List<Action> replies(String action) {
        // Returns a filtered copy, which later replies do not change.
        return replies.stream().filter(a -> a.action.equals(action)).collect(Collectors.toList());
    }

    /** Waits for the first action of that name in the list. */
    protected Action await(List<Action> list, String action) throws InterruptedException {
        // Returns the first match, even one that arrived before the call; clear the list first to
        // wait for a new one.
        waitFor(() -> list.stream().anyMatch(a -> a.action.equals(action)));
        return list.stream().filter(a -> a.action.equals(action)).findFirst().get();
    }

    protected Action awaitReply(String action) throws InterruptedException {
        return await(replies, action);
    }

    /** Records the native actions of those names that the SDK sends. */
    protected static List<Action> captureNative(String... names) throws Exception {
        List<Action> got = new CopyOnWriteArrayList<>();
        // registerAction does nothing, so this responder hears only the names added below and
        // keeps every action sent to them.
        ActionResponse spy = new ActionResponse() {
            @Override
            public void registerAction() {
            }

            @Override
            public void onNativeAction(Action action) {
                got.add(action);
            }
        };
        for (String name : names) {
            ActionCenter.getInstance().addAction(name, spy);
        }
        return got;
    }

    /**
     * Takes alternating keys and values; keys must be strings and the count even, or the cast or
     * keyValues[i + 1] throws, and a repeated key keeps its last value.
     */
    protected static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Dispatches a game action (each with its own tag, from 7) and runs the main looper briefly. */
    protected Action send(String action, Map<String, Object> extra) throws InterruptedException {
        // Successive tags let a reply be matched to its request, while sendNative always uses tag
        // 7.
        Action sent = new Action(action, tag++, extra);
        ActionCenter.getInstance().dispatchActionToResponses(sent);
        idle();
        return sent;
    }

    protected Action send(String action, Object... keyValues) throws InterruptedException {
        return send(action, map(keyValues));
    }

    protected void sendNative(String action, Map<String, Object> extra) throws InterruptedException {
        sendNative(new Action(action, 7, extra));
    }

    protected void sendNative(Action action) throws InterruptedException {
        ActionCenter.getInstance().dispatchActionToNatvieResponses(action);
        idle();
    }

    /** Points every SDK request at a loopback server that answers 200 with this body (none when empty). */
    protected static HttpServer answerAllWith(String body) throws IOException {
        // Port 0 lets the system pick a free loopback port.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Length -1 tells HttpServer there is no body, so an empty string gives a 200 without
            // content.
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        http.start();
        // Only BaseUrl changes; the caller stops the server, and requests after that fail against
        // the same URL.
        AppSDK.getInstance().getAppSDKConfig().BaseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
        return http;
    }
}
