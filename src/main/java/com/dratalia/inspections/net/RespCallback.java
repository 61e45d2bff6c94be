/*
 * Callback pair for a request outcome: reqFail gets the error, and reqSucc gets the result as an
 * untyped Object that callers must cast.
 */
package com.dratalia.inspections.net;

public interface RespCallback {

    public void reqFail(Throwable e);

    public void reqSucc(Object o);
}
