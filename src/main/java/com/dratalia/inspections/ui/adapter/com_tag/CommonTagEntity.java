package com.dratalia.inspections.ui.adapter.com_tag;

/** A tag of a grid or list: its name and whether it is chosen. */
public class CommonTagEntity {
    private String name;
    private boolean checked;

    public CommonTagEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
