/*
 * Design-time table model that fills 100 rows and a settable number of columns with localized
 * numbered structure labels.
 */
package com.im.ijc.widgets.molmatrix;

import javax.swing.table.AbstractTableModel;

import org.openide.util.NbBundle;

public class BuildTableModel extends AbstractTableModel {

    private int columnCount = 1;

    @Override
    public int getRowCount() {
        // A fixed 100 rows is enough to fill the design-mode preview.
        return 100;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        // Fires a structure change so the JTable rebuilds its columns.
        fireTableStructureChanged();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Labels are numbered row by row; with 3 columns, row 2 column 1 gets the number 2*3+1 =
        // 7.
        return NbBundle.getMessage(BuildTableModel.class, "BuildTable.lbl.structure", rowIndex * getColumnCount() + columnIndex);
    }
}
