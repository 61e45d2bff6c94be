package com.dratalia.inspections.ui.response;

/**
 * The back end's reply to a query command: the answer comes as result.
 */
public class BaseResultResp<T> {
    private boolean suc;
    private int code;
    private T result;
    private ErrorResp error;

    public boolean isSuc() {
        return suc;
    }

    public int getCode() {
        return code;
    }

    public T getResult() {
        return result;
    }

    public ErrorResp getError() {
        return error;
    }
}
