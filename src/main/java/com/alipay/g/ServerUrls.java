/*
 * Constants only: production and test hosts for two services, plus api paths to append to a host.
 * Each path begins with a slash, so host + path forms the request URL with no extra separator.
 */
package com.alipay.g;

/**
 * Hosts and api paths of the comb log requests.
 */
public final class ServerUrls {
    public static final String COMB_HOST = "https://comb-platform.gamevendor.example";
    public static final String COMB_TEST_HOST = "https://comb-platform-test.gamevendor.example";
    public static final String IP_VERSION_HOST = "https://ipversion.gamevendor.example";
    public static final String IP_VERSION_TEST_HOST = "https://ipversion-test.gamevendor.example";
    public static final String INIT_API = "/wxlog/api/v1/log/app/init";
    public static final String APP_LOG_INIT_API = "/wxlog/api/v1/log/app/applog/init";
    public static final String PAY_ORDER_API = "/wxlog/api/v1/log/app/pay/order";
    public static final String PAY_ORDER_LOG_API = "/wxlog/api/v1/log/app/pay/order/log";
}
