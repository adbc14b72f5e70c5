/*
 * Singleton factory of IRequestServer objects, one per backend; each is a lambda that captures a
 * production and a test host and picks between them only when getHost is called.
 */
package com.lanbero.gamesdk.common.request;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.network.config.IRequestServer;

/**
 * The servers the request classes take their host from. env 1 picks the test host, any other
 * value the production host; the env is read on every getHost call.
 */
public class RequestServerManager {
    private static final RequestServerManager instance = new RequestServerManager();

    public static RequestServerManager getInstance() {
        return instance;
    }

    public IRequestServer getHostServer() {
        // A new server object is made on each call; it holds nothing but the two hosts.
        return server("https://comb-platform.gamevendor.example", "https://comb-platform-test.gamevendor.example");
    }

    public IRequestServer getPayServer() {
        return server("https://pay-platform.gamevendor.example", "https://pay-platform-test.gamevendor.example");
    }

    public IRequestServer getPlatformServer() {
        return server("https://platform.gamevendor.example", "https://platform-test.gamevendor.example");
    }

    public IRequestServer getSecretServer() {
        return server("https://kms.gamevendor.example", "https://kms-test.gamevendor.example");
    }

    public IRequestServer getHTLogServer() {
        return server("https://htlog.gamevendor.example", "https://htlog-test.gamevendor.example");
    }

    private IRequestServer server(String host, String testHost) {
        // The config is read on every getHost, so an env change after init redirects later
        // requests. A null config throws here, and HttpRequest reports that through onFail.
        return () -> AppSDK.getInstance().getAppSDKConfig().env == 1 ? testHost : host;
    }
}
