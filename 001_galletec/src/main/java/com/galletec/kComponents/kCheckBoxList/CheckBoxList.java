/*
 * Ticks live in the cell data objects: the renderer only paints them, and the mouse listener flips
 * them in place and repaints that one cell. No model event is fired on a flip, so code that wants
 * the ticks reads them from the cell data.
 */
package com.galletec.kComponents.kCheckBoxList;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A list of check boxes; a click on a row changes its tick.
 */
public class CheckBoxList extends JList<CheckBoxListCellData> {

    public CheckBoxList(CheckBoxListModel model) {
        super(model);
        setCellRenderer(new ListCellRenderer<CheckBoxListCellData>() {
            // One check box stamps every row, so each call must set text, tick and background, or
            // values from the previously painted row would show.
            private final JCheckBox box = new JCheckBox();

            @Override
            public Component getListCellRendererComponent(JList<? extends CheckBoxListCellData> list, CheckBoxListCellData value, int index, boolean isSelected, boolean cellHasFocus) {
                box.setText(value.getText());
                box.setSelected(value.isSelected());
                // The list's background is always used, so a selected row looks like any other.
                box.setBackground(list.getBackground());
                return box;
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // locationToIndex gives the nearest row even for a point below the last one, and
                // -1 for an empty list, hence the bounds check that follows.
                int index = locationToIndex(e.getPoint());
                Rectangle cell = index < 0 ? null : getCellBounds(index, index);
                if (cell != null && cell.contains(e.getPoint())) {
                    CheckBoxListCellData item = getModel().getElementAt(index);
                    item.setSelected(!item.isSelected());
                    // Only the clicked cell is repainted.
                    repaint(cell);
                }
            }
        });
    }
}
