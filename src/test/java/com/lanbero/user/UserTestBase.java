package com.lanbero.user;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.lanbero.example.GameActivity;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.beans.CombSdkInfo;
import com.lanbero.gamesdk.common.utils.Utils;
import com.lanbero.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Starts the SDK as the example host does, against the stand-in server and native module. */
public abstract class UserTestBase {
    protected StubServer server;
    protected final List<Action> replies = new CopyOnWriteArrayList<>();
    private int tag;

    @Before
    public void startSdk() throws Exception {
        Field instances = ActionResponse.class.getDeclaredField("INSTANCES");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        Field responses = ActionCenter.class.getDeclaredField("responses");
        responses.setAccessible(true);
        ((Map<?, ?>) responses.get(ActionCenter.getInstance())).clear();
        UserLogin.loggingIn = false;
        UserLogin.loginDialog = null;
        UserLogin.loginResultAction = null;
        UserLogin.pendingTryLoginAction = null;
        AppSDK.getInstance().getCodeConfig().CodeBook = null;
        server = StubServer.start();
        GameActivity.serverBaseUrl = server.baseUrl();
        GameActivity.replies = replies::add;
        Robolectric.buildActivity(GameActivity.class).setup();
        waitFor(() -> !TextUtils.isEmpty(AppSDK.getInstance().getCodeConfig().CodeBook));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Lets the main looper and the network run for a while, for things that should not happen. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    protected Action dispatch(String name, Map<String, Object> extra) {
        Action action = new Action(name, ++tag, extra);
        ActionCenter.getInstance().dispatchActionToResponses(action);
        return action;
    }

    protected void dispatchNative(Action action) {
        ActionCenter.getInstance().dispatchActionToNatvieResponses(action);
    }

    /** The first reply of that name, waiting for it; null when none comes. */
    protected Action reply(String name) throws InterruptedException {
        waitFor(() -> find(name) != null);
        return find(name);
    }

    private Action find(String name) {
        for (Action a : replies)
            if (a.action.equals(name))
                return a;
        return null;
    }

    /** Records the native actions of those names that the SDK sends. */
    protected static List<Action> captureNative(String... names) throws Exception {
        List<Action> got = new ArrayList<>();
        ActionResponse spy = new ActionResponse() {
            @Override
            public void registerAction() {
            }

            @Override
            public void onNativeAction(Action action) {
                got.add(action);
            }
        };
        for (String name : names)
            ActionCenter.getInstance().addAction(name, spy);
        return got;
    }

    protected static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    protected static String loginTp() {
        return Utils.getObjectByKey("sdk_info", CombSdkInfo.class).getLoginTp();
    }

    protected static void click(String tag) {
        UserLogin.loginDialog.findViewById(R.id.login_buttons).findViewWithTag(tag).performClick();
    }

    protected static View dialogView(int id) {
        return UserLogin.loginDialog.findViewById(id);
    }
}
