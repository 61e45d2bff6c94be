/*
 * Set of optional command parameters that CmdEntity carries, with getter and setter pairs and no
 * logic.
 */
package com.dratalia.inspections.ui.entity;

public class Param {
    /**
     * Every field is an Integer, not an int, so an unset value reads back as null and stays
     * distinct from 0; callers that unbox must check for null first.
     */
    private Integer acc;
    private Integer defend;
    private Integer idx;
    private Integer isOverSpeedOn;
    private Integer speed;
    private Integer sw;
    private Integer vloume;

    public Integer getDefend() {
        return defend;
    }

    public void setDefend(Integer defend) {
        this.defend = defend;
    }

    public Integer getSw() {
        return sw;
    }

    public void setSw(Integer sw) {
        this.sw = sw;
    }

    public Integer getAcc() {
        return acc;
    }

    public void setAcc(Integer acc) {
        this.acc = acc;
    }

    public Integer getIdx() {
        return idx;
    }

    public void setIdx(Integer idx) {
        this.idx = idx;
    }

    public Integer getVloume() {
        return vloume;
    }

    public void setVloume(Integer vloume) {
        this.vloume = vloume;
    }

    public Integer getSpeed() {
        return speed;
    }

    public void setSpeed(Integer speed) {
        this.speed = speed;
    }

    public Integer getIsOverSpeedOn() {
        return isOverSpeedOn;
    }

    public void setIsOverSpeedOn(Integer isOverSpeedOn) {
        this.isOverSpeedOn = isOverSpeedOn;
    }
}
