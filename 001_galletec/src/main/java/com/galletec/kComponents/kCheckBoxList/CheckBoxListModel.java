/*
 * Backs a CheckBoxList with a plain list of cell data. addElement and setData fire list events so
 * the view updates, but getData hands out the list itself, and changes made through it fire
 * nothing.
 */
package com.galletec.kComponents.kCheckBoxList;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

public class CheckBoxListModel extends AbstractListModel<CheckBoxListCellData> {

    private List<CheckBoxListCellData> data = new ArrayList<CheckBoxListCellData>();

    public void addElement(CheckBoxListCellData item) {
        data.add(item);
        // The new row is always last, so its index is size - 1 after the add.
        fireIntervalAdded(this, data.size() - 1, data.size() - 1);
    }

    /**
     * Replaces every row; the list itself is kept, not copied.
     */
    public void setData(List<CheckBoxListCellData> data) {
        this.data = data;
        fireContentsChanged(this, 0, data.size());
    }

    public List<CheckBoxListCellData> getData() {
        return data;
    }

    @Override
    public int getSize() {
        return data.size();
    }

    @Override
    public CheckBoxListCellData getElementAt(int index) {
        return data.get(index);
    }
}
