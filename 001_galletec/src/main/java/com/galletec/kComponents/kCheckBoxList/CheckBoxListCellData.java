package com.galletec.kComponents.kCheckBoxList;

/**
 * One row of a CheckBoxList: its tick and its text.
 */
public class CheckBoxListCellData {

    private boolean selected;
    private String text;

    public CheckBoxListCellData(boolean selected, String text) {
        this.selected = selected;
        this.text = text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getText() {
        return text;
    }
}
