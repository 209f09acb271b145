package com.onestore.iap.api;

/**
 * Stand-in for OneStore's in-app purchase result: only the results that the stand-in client
 * answers with. The codes are the stand-in's own.
 */
public enum IapResult {
    RESULT_NEED_LOGIN(1),
    RESULT_ITEM_NOT_OWNED(2);

    private final int code;

    IapResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
