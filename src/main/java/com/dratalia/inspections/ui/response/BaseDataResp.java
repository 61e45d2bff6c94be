package com.dratalia.inspections.ui.response;

/**
 * The back end's reply: suc and code tell success, data carries the result, error the failure.
 */
public class BaseDataResp<T> {
    private boolean suc;
    private int code;
    private T data;
    private ErrorResp error;

    public boolean isSuc() {
        return suc;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public ErrorResp getError() {
        return error;
    }
}
