/*
 * Holds the order id, a plat type and one payload per channel. wxPayInfo is a structured object,
 * aliPayInfo is a plain string, and paypalPayInfo is a nested class carrying its order id.
 */
package com.lanbero.gamesdk.common.beans;

/**
 * The data of a create-order answer: the order and the chosen channel's pay data.
 */
public class PayOrderData {
    private String orderId;
    private String platType;
    private WxPayInfo wxPayInfo;
    private String aliPayInfo;
    private PaypalPayInfo paypalPayInfo;

    public String getOrderId() {
        return orderId;
    }

    public String getPlatType() {
        return platType;
    }

    public WxPayInfo getWxPayInfo() {
        return wxPayInfo;
    }

    public String getAliPayInfo() {
        return aliPayInfo;
    }

    public PaypalPayInfo getPaypalPayInfo() {
        return paypalPayInfo;
    }

    public static class PaypalPayInfo {
        private String paypalOrderId;

        public String getPaypalOrderId() {
            return paypalOrderId;
        }
    }
}
