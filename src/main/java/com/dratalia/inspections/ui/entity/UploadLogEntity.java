package com.dratalia.inspections.ui.entity;

import java.util.Map;

/** One log record for the back end: its type and values. */
public class UploadLogEntity {
    private String type;
    private Map data;

    public UploadLogEntity(String type, Map data) {
        this.type = type;
        this.data = data;
    }
}
