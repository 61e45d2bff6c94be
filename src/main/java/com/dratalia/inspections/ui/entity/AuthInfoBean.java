/*
 * Plain holder for an agent id and an operator id, carried inside AuthInfoReq as its authInfo
 * field.
 */
package com.dratalia.inspections.ui.entity;

public class AuthInfoBean {
    private int agentId;
    private String opManId;
    public AuthInfoBean(int agentId, String opManId) {
        this.agentId = agentId;
        this.opManId = opManId;
    }

    public int getAgentId() {
        return agentId;
    }

    public void setAgentId(int agentId) {
        this.agentId = agentId;
    }

    public String getOpManId() {
        return opManId;
    }

    public void setOpManId(String opManId) {
        this.opManId = opManId;
    }
}
