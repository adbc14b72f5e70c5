/*
 * Callers count an answer as good only when meta is present and errCode is 0. Even then, data can
 * be null, which AdConfig checks.
 */
package com.lanbero.gamesdk.common.beans;

/**
 * A server answer: {"meta":{"errCode":0,"message":"ok"},"data":...}.
 */
public class HttpData<T> {
    private Meta meta;
    private T data;

    public Meta getMeta() {
        return meta;
    }

    public T getData() {
        return data;
    }

    public static class Meta {
        private int errCode;
        private String message;

        public int getErrCode() {
            return errCode;
        }

        public String getMessage() {
            return message;
        }
    }
}
