/*
 * Carries the token of a back-end reply as an int.
 */
package com.dratalia.inspections.ui.response;

public class TokenResp {
    private int token;

    public int getToken() {
        return token;
    }
}
