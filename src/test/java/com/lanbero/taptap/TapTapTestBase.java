package com.lanbero.taptap;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanbero.example.GameActivity;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.stubs.StubServer;
import com.taptap.sdk.login.TapTapLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts the SDK from the example GameActivity against a fresh stand-in server, with fresh singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class TapTapTestBase {
    protected StubServer server;
    protected ActivityController<GameActivity> controller;
    protected final List<Action> replies = new CopyOnWriteArrayList<>();
    protected final List<Action> nativeReplies = new CopyOnWriteArrayList<>();

    @Before
    public void startSdk() throws Exception {
        Field instances = ActionResponse.class.getDeclaredField("INSTANCES");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        Field responses = ActionCenter.class.getDeclaredField("responses");
        responses.setAccessible(true);
        ((Map<?, ?>) responses.get(ActionCenter.getInstance())).clear();
        server = StubServer.start();
        GameActivity.serverBaseUrl = server.baseUrl();
        GameActivity.replies = replies::add;
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        ActionResponse nativeSide = new ActionResponse() {
            @Override
            public void registerAction() {
            }

            @Override
            public void onNativeAction(Action action) {
                nativeReplies.add(action);
            }
        };
        ActionCenter.getInstance().addAction("native-reply-action-tap-login-code", nativeSide);
        ActionCenter.getInstance().addAction("sdk-get-tap-info-try-reply", nativeSide);
        idle();
    }

    @After
    public void stopSdk() {
        controller.pause().stop().destroy();
        TapTapLogin.logout();
        server.stop();
    }

    protected static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    protected static Map<String, Object> extra(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** Dispatches a caller action as the game does and runs the main looper. */
    protected void send(String name, Object... keyValues) throws InterruptedException {
        ActionCenter.getInstance().dispatchActionToResponses(new Action(name, 1, extra(keyValues)));
        idle();
    }

    protected void sendNative(String name) throws InterruptedException {
        ActionCenter.getInstance().dispatchActionToNatvieResponses(new Action(name, 1, extra()));
        idle();
    }

    protected void login() throws InterruptedException {
        sendNative("native-req-action-tap-login-code");
    }

    protected List<Action> replies(String name) {
        List<Action> out = new ArrayList<>();
        for (Action a : replies)
            if (a.action.equals(name))
                out.add(a);
        return out;
    }
}
