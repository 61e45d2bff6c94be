/*
 * Command holder: an int code c plus an optional index and parameter block.
 */
package com.dratalia.inspections.ui.entity;

public class CmdEntity {
    /**
     * idx and param are boxed or object fields, so they stay null until set.
     */
    private Integer idx;
    private Param param;
    private int c;

    /**
     * Leaves c at 0.
     */
    public CmdEntity() {
    }

    public CmdEntity(int c) {
        this.c = c;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public Integer getIdx() {
        return idx;
    }

    public void setIdx(Integer idx) {
        this.idx = idx;
    }

    public Param getParam() {
        return param;
    }

    public void setParam(Param param) {
        this.param = param;
    }
}
