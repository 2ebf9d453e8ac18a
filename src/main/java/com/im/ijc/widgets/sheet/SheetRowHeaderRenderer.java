/*
 * Renders row header cells by reusing the default label renderer and then overriding its colours
 * and border.
 */
package com.im.ijc.widgets.sheet;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Row header cell of the sheet: the row title (model column 0) in the table header's colours and
 * border; selected rows are shown in the selection colours. A null value gives an empty label.
 */
final class SheetRowHeaderRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // Focus is passed as false so no focus highlight is set; the border is replaced below
        // anyway, as the super call sets its own border on every call.
        super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
        if (!isSelected) {
            // the row header table has the table header's colours installed
            setBackground(table.getBackground());
            setForeground(table.getForeground());
        }
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        return this;
    }
}
