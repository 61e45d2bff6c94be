/*
 * Holds one three-level nested list of Double values, null until setList is called.
 */
package com.dratalia.inspections.ui.response;

import java.util.List;

public class CompanyResp {

    private List<List<List<Double>>> list;

    public List<List<List<Double>>> getList() {
        return list;
    }

    public void setList(List<List<List<Double>>> list) {
        this.list = list;
    }
}
