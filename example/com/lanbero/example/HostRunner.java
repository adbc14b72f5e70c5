/*
 * JUnitCore runs the single Robolectric test from main, and the exit status reports whether it
 * passed. The test puts the server URL and a printing reply callback into GameActivity's static
 * fields before building the activity, because onCreate reads them. Each input line becomes an
 * Action with a rising tag and goes either to the onAction or to the onNativeAction handlers of
 * its name. settle runs after every step, so main-looper work and network answers are done before
 * the next line is read.
 */
package com.lanbero.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.utils.Utils;
import com.lanbero.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Example host runner for the README's start command: starts the stand-in server and the game's
 * activity under Robolectric, then reads one action a line from standard input
 * ("name {json extra}" or "native name {json extra}"), dispatches it, runs the main looper until
 * quiet and prints each reply the game gets.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    public static void main(String[] args) {
        // Exit code 0 when the test passes, 1 otherwise.
        System.exit(new JUnitCore().run(HostRunner.class).wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper and lets the network threads answer, about two seconds in all. */
    public static void settle() throws InterruptedException {
        // Each round advances the main looper's clock by 100 ms and runs the tasks that come due,
        // then sleeps 50 ms of real time so other threads can progress. 20 rounds give 2000 ms of
        // looper time and about 1000 ms of real sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void run() throws Exception {
        Gson gson = Utils.longGson;
        StubServer server = StubServer.start();
        GameActivity.serverBaseUrl = server.baseUrl();
        // A reply whose meta is null prints as errCode=0 errMsg=null, which matches Action's rule
        // that a null meta means a plain success.
        GameActivity.replies = a -> System.out.println("reply " + a.action + " tag=" + a.tag
                + " errCode=" + (a.meta == null ? 0 : a.meta.errCode) + " errMsg=" + (a.meta == null ? null : a.meta.errMsg)
                + " extra=" + gson.toJson(a.extra));
        // setup() drives create, start and resume, so AppSDK.init and its start requests run here.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The pre-increment below makes the first line's tag 1, which keeps it apart from the tag
        // 0 that init uses for its own native actions.
        int tag = 0;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            boolean toNative = line.startsWith("native ");
            if (toNative) {
                // "native " is 7 characters, so "native native-game-init {}" becomes
                // "native-game-init {}".
                line = line.substring(7).trim();
            }
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            // A line with no space gets an empty map. Otherwise the rest of the line must be a
            // JSON object; malformed JSON throws out of run and fails the test, which ends the
            // loop.
            Map<String, Object> extra = space < 0 ? new HashMap<>()
                    : gson.fromJson(line.substring(space + 1), new TypeToken<HashMap<String, Object>>() { }.getType());
            Action action = new Action(name, ++tag, extra);
            if (toNative) {
                ActionCenter.getInstance().dispatchActionToNatvieResponses(action);
            } else {
                ActionCenter.getInstance().dispatchActionToResponses(action);
            }
            settle();
        }
        // Pausing and destroying the activity forwards onPause and onDestroy to the responses, so
        // ads are released before the server stops.
        controller.pause().stop().destroy();
        settle();
        server.stop();
    }
}
