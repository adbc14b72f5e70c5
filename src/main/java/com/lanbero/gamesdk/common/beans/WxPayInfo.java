/*
 * Read-only fields of a pay request, all of them strings, timestamp included. The names mix
 * snake_case and camelCase.
 */
package com.lanbero.gamesdk.common.beans;

/**
 * The WeChat Pay request data of an order.
 */
public class WxPayInfo {
    private String app_id;
    private String partnerId;
    private String prepayId;
    private String nonce_str;
    private String timestamp;
    private String packageName;
    private String sign;

    public String getApp_id() {
        return app_id;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public String getNonce_str() {
        return nonce_str;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSign() {
        return sign;
    }
}
