/*
 * Callback whose single method receives an untyped message object.
 */
package com.dratalia.inspections.Utils;

public interface ToastCallback {

    // 处理message中传来的数据
    void invoke(Object message);

}
