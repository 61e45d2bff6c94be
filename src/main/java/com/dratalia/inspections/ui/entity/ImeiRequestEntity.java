/*
 * Request body with an imei, an optional command and an agent id; FactoryTestActivity.setToken
 * sends one with only imei filled in.
 */
package com.dratalia.inspections.ui.entity;

public class ImeiRequestEntity {
    private String imei;
    private CmdEntity cmd;
    private String agentId;
    /**
     * Leaves every field null.
     */
    public ImeiRequestEntity() {

    }

    public ImeiRequestEntity(String imei, CmdEntity cmd, String agentId) {
        this.imei = imei;
        this.cmd = cmd;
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

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    @Override
    public String toString() {
        // CmdEntity does not override toString, so cmd prints as Java's default class-and-hash
        // text, or "null".
        return "ImeiRequestEntity{" +
                "imei='" + imei + '\'' +
                ", cmd=" + cmd +
                ", agentId='" + agentId + '\'' +
                '}';
    }
}
