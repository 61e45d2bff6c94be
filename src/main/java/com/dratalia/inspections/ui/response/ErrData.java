/*
 * Carries the message text of a failed back-end reply.
 */
package com.dratalia.inspections.ui.response;

public class ErrData {
    private String message;

    public String getMessage() {
        return message;
    }
}
