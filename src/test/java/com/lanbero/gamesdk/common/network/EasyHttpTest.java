/*
 * Tests the request builder against the stub server. Get and post calls carry an API descriptor,
 * an optional body, and a listener whose generic type decides how the answer is parsed. Answers
 * are delivered on the main looper, which record checks before storing them. await polls the
 * shared reference and clears it, so one test can make several requests in turn. Every kind of
 * failure, whether an unreachable host, an answer of the wrong shape or a stopped server, arrives
 * as an Exception in onFail.
 */
package com.lanbero.gamesdk.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.google.gson.internal.LinkedTreeMap;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.beans.HttpData;
import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.network.listener.HttpCallback;
import com.lanbero.gamesdk.common.network.listener.OnHttpListener;
import com.lanbero.gamesdk.common.request.api.GetSwitchesApi;
import com.lanbero.gamesdk.common.request.api.SecretConfigApi;
import com.lanbero.testing.SdkTestBase;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class EasyHttpTest extends SdkTestBase {

    /**
     * Holds the last delivered result or exception, and null means nothing has arrived yet.
     */
    private final AtomicReference<Object> outcome = new AtomicReference<>();

    /** Records what reached a listener; the parse type comes from each anonymous listener. */
    private void record(Object result) {
        // Every callback to the anonymous listeners must arrive on the main looper.
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        outcome.set(result);
    }

    private Object await() throws InterruptedException {
        waitFor(() -> outcome.get() != null);
        // getAndSet clears the slot, so the next await waits for a fresh result instead of
        // returning this one again.
        return outcome.getAndSet(null);
    }

    /**
     * A listener with the fixed type HttpData<String>, parsing the answer's data as a string. It
     * writes straight into the given reference and skips the looper check.
     */
    private static class Result implements OnHttpListener<HttpData<String>> {
        final AtomicReference<Object> outcome;

        Result(AtomicReference<Object> outcome) {
            this.outcome = outcome;
        }

        @Override
        public void onSucceed(HttpData<String> result) {
            outcome.set(result);
        }

        @Override
        public void onFail(Exception e) {
            outcome.set(e);
        }
    }

    @Test
    public void getSendsRenamedFieldsToTheBaseUrlAndParsesTheAnswer() throws Exception {
        EasyHttp.get(AppSDK.getInstance().getActivityLifecycle()).api(new SecretConfigApi("u9", "t1"))
                .request(new Result(outcome));
        // The key answer parses with errCode 0 and a 32-character string as data.
        HttpData<?> data = (HttpData<?>) await();
        assertEquals(0, data.getMeta().getErrCode());
        assertEquals(32, ((String) data.getData()).length());
        // Index 1 is used because the start-up key request is already recorded at index 0. The
        // constructor arguments go out as uniqueId and secretKeyType.
        assertEquals("u9", server.requests("/kms-server/").get(1).get("uniqueId"));
        assertEquals("t1", server.requests("/kms-server/").get(1).get("secretKeyType"));
    }

    @Test
    public void postBodiesParseIntoTheListenersTypeAlsoThroughHttpCallback() throws Exception {
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).body("{\"switchIdList\":[\"SDK_TIME\",\"NONE\"]}")
                .api(new GetSwitchesApi()).request(new OnHttpListener<HttpData<List<Integer>>>() {
                    @Override
                    public void onSucceed(HttpData<List<Integer>> result) {
                        record(result.getData());
                    }

                    @Override
                    public void onFail(Exception e) {
                        record(e);
                    }
                });
        // The answer parses into a list of integers only because the listener declares
        // HttpData<List<Integer>>, giving 1 for SDK_TIME and 0 for NONE.
        assertEquals(Arrays.asList(1, 0), await());

        // Wrapped in HttpCallback, the answer is still parsed by the inner listener's type, here a
        // LinkedTreeMap of the whole answer whose data field is "success".
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).json("{\"logs\":[]}")
                .api(new com.alipay.g.CombLogServer()).request(new HttpCallback<>(new OnHttpListener<LinkedTreeMap>() {
                    @Override
                    public void onSucceed(LinkedTreeMap result) {
                        record(result.get("data"));
                    }

                    @Override
                    public void onFail(Exception e) {
                        record(e);
                    }
                }));
        assertEquals("success", await());
    }

    @Test
    public void errorStatusUnparsableAnswerAndNoServerFail() throws Exception {
        // The host in Unknown has no server behind it, so the request ends in onFail.
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).json("{}").api(new Unknown()).request(new Result(outcome));
        assertTrue(await() instanceof Exception);

        // "success" is no list of switches.
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle()).json("{}").api(new com.alipay.g.CombLogServer())
                .request(new OnHttpListener<HttpData<List<Integer>>>() {
                    @Override
                    public void onSucceed(HttpData<List<Integer>> result) {
                        record(result);
                    }

                    @Override
                    public void onFail(Exception e) {
                        record(e);
                    }
                });
        assertTrue(await() instanceof Exception);

        server.stop();
        // With the stub server stopped, even a valid request ends in onFail.
        EasyHttp.get(AppSDK.getInstance().getActivityLifecycle()).api(new SecretConfigApi("u", "t")).request(new Result(outcome));
        assertTrue(await() instanceof Exception);
    }

    /**
     * Serves as both server and API descriptor, pointing at a host that nothing answers.
     */
    private static class Unknown implements IRequestServer, IRequestApi {
        @Override
        public String getApi() {
            return "/no/such/api";
        }

        @Override
        public String getHost() {
            return "https://nowhere.gamevendor.example";
        }
    }
}
