/*
 * Checks the request descriptors on their own: host choice by the env field of the shared config,
 * signed API paths that need their parameters, the body type of the switch request, and the
 * flow-abort exception. env is global state, so the @After step sets it back to 0 for the tests
 * that follow.
 */
package com.lanbero.gamesdk.common.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alipay.g.ApmCollectServer;
import com.alipay.g.CombLogServer;
import com.alipay.g.IpVersionServer;
import com.alipay.g.PromptlyLogServer;
import com.alipay.g.ServerUrls;
import com.alipay.internal.taptap.AbortFlowException;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.network.model.BodyType;
import com.lanbero.gamesdk.common.request.api.CodeBookApi;
import com.lanbero.gamesdk.common.request.api.GetSwitchesApi;

import kotlin.Unit;
import kotlinx.coroutines.flow.FlowCollector;

import org.junit.After;
import org.junit.Test;

import java.util.HashMap;

public class RequestDescriptorsTest {

    @After
    public void resetEnv() {
        AppSDK.getInstance().getAppSDKConfig().env = 0;
    }

    @Test
    public void hostsFollowTheEnv() {
        AppSDK.getInstance().getAppSDKConfig().env = 1;
        // env 1 picks the test hosts for every descriptor shown here.
        assertEquals(ServerUrls.IP_VERSION_TEST_HOST, new IpVersionServer().getHost());
        assertEquals("https://platform-apm-test.gamevendor.example", new ApmCollectServer().getHost());
        assertTrue(new GetSwitchesApi().getHost().endsWith("-test.gamevendor.example"));
        AppSDK.getInstance().getAppSDKConfig().env = 0;
        assertEquals(ServerUrls.IP_VERSION_HOST, new IpVersionServer().getHost());
        assertEquals("https://platform-apm.gamevendor.example", new ApmCollectServer().getHost());
        // The comb log server takes its host from the HTLog server held by RequestServerManager.
        assertEquals(RequestServerManager.getInstance().getHTLogServer().getHost(), new CombLogServer().getHost());
        // Only ApmCollectServer knows a dev host; the others treat every other env as production.
        AppSDK.getInstance().getAppSDKConfig().env = 2;
        assertEquals("https://platform-apm-dev.gamevendor.example", new ApmCollectServer().getHost());
        assertEquals(ServerUrls.IP_VERSION_HOST, new IpVersionServer().getHost());
    }

    @Test
    public void signedPathsNeedTheirParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("a", 1);
        assertTrue(new PromptlyLogServer(params).getApi().startsWith("/wxlog/api/v1/log/app/promptly?timestamp="));
        // Without params no signed query can be built, so getApi returns null rather than an
        // unsigned path.
        assertNull(new PromptlyLogServer(null).getApi());
        assertTrue(new CodeBookApi(params).getApi().startsWith("/comb-login-server/api/v1/login/crypt/mix?"));
        assertNull(new CodeBookApi(null).getApi());
        // The switch API has an empty path and sends its body as JSON.
        assertEquals("", new GetSwitchesApi().getPath());
        assertEquals(BodyType.JSON, new GetSwitchesApi().getType());
    }

    @Test
    public void abortFlowExceptionKeepsItsOwnerAndAnEmptyTrace() {
        FlowCollector<String> owner = (value, continuation) -> Unit.INSTANCE;
        AbortFlowException e = new AbortFlowException(owner);
        assertSame(owner, e.owner);
        // The exception keeps the collector passed to it and carries no stack trace.
        assertEquals(0, e.getStackTrace().length);
    }
}
