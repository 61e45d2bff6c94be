/*
 * Request body that pairs a device imei and a command with authorisation details and a car id. The
 * two constructors differ only in whether carId is given.
 */
package com.dratalia.inspections.ui.entity;

public class AuthInfoReq {
    private String imei;
    private CmdEntity cmd;
    private String carId;
    private AuthInfoBean authInfo;
    /**
     * This agentId is a String, while AuthInfoBean keeps its own agentId as an int, so one request
     * can carry two separate agent values.
     */
    private String agentId;

    /**
     * Without a car id, carId is set to the empty string rather than left null, so getCarId never
     * returns null from this constructor.
     */
    public AuthInfoReq(String imei, CmdEntity cmd, AuthInfoBean authInfo, String agentId) {
        this.imei = imei;
        this.cmd = cmd;
        this.carId = "";
        this.authInfo = authInfo;
        this.agentId = agentId;
    }

    public AuthInfoReq(String imei, CmdEntity cmd, String carId, AuthInfoBean authInfo, String agentId) {
        this.imei = imei;
        this.cmd = cmd;
        this.carId = carId;
        this.authInfo = authInfo;
        this.agentId = agentId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public CmdEntity getCmd() {
        return cmd;
    }

    public void setCmd(CmdEntity cmd) {
        this.cmd = cmd;
    }

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public AuthInfoBean getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfoBean authInfo) {
        this.authInfo = authInfo;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }
}
