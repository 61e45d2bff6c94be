/*
 * Groups error details: a type, an ErrData object, a message and two separately stored prompt
 * strings, each reached only through its own getter and setter.
 */
package com.dratalia.inspections.ui.response;

public class ErrorResp {

    private String errType;
    private ErrData err;
    private String ErrMessage;
    /**
     * prompt and promot are distinct fields; setPrompt and setPromot each change only their own,
     * so one can be null while the other is set.
     */
    private String prompt;
    private String promot;

    public String getErrType() {
        return errType;
    }

    public void setErrType(String errType) {
        this.errType = errType;
    }

    public String getPromot() {
        return promot;
    }

    public void setPromot(String promot) {
        this.promot = promot;
    }

    public ErrData getErr() {
        return err;
    }

    public void setErr(ErrData err) {
        this.err = err;
    }

    public String getErrMessage() {
        return ErrMessage;
    }

    public void setErrMessage(String ErrMessage) {
        this.ErrMessage = ErrMessage;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }
}
