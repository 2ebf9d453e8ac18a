/*
 * Edits a boolean query cell with a combo box of all OperatorVal values, placed in a panel that
 * stretches it to full width. The editor remembers the table, row and column last edited and
 * listens to that table's model, so the selection follows changes made elsewhere. The value
 * written back is the selected operator's expression, not the operator itself.
 */
package com.im.ijc.widgets.table.querymode;

import com.im.ijc.widgets.checkbox.OperatorVal;
import com.im.ijc.widgets.common.SpecialWidgetValue;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class QueryBooleanCellEditor extends DefaultCellEditor {

    private JTable lastTable;
    private int lastRow;
    private int lastCol;
    private TableModelListener tableListener = new TableModelListenerImpl();
    private JPanel panel;

    public QueryBooleanCellEditor() {
        // The combo box is the delegate's component; getComboBox casts editorComponent back to it.
        super(new JComboBox());
        setClickCountToStart(1);
        getComboBox().setModel(new DefaultComboBoxModel(OperatorVal.values()));
        panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1D;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(getComboBox(), gridBagConstraints);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The listener moves from the previous table's model to the current one, so re-editing in
        // the same table never registers it twice.
        if (lastTable != null) {
            lastTable.getModel().removeTableModelListener(tableListener);
        }
        lastTable = table;
        lastTable.getModel().addTableModelListener(tableListener);
        lastRow = row;
        lastCol = column;
        // A null value shows IGNORE; any other value is mapped from its text by getOperator.
        OperatorVal val = OperatorVal.IGNORE;
        if (value != null) {
            val = OperatorVal.getOperator(value.toString());
        }
        getComboBox().setSelectedItem(val);
        getComboBox().setBackground(table.getBackground());
        panel.setBackground(table.getBackground());
        // Returns the panel rather than the combo box, so the combo fills the cell's width.
        return panel;
    }

    private JComboBox getComboBox() {
        return (JComboBox) editorComponent;
    }

    @Override
    public boolean stopCellEditing() {
        return super.stopCellEditing();
    }

    @Override
    public Object getCellEditorValue() {
        // The cast holds because the combo model contains only OperatorVal values.
        return ((OperatorVal) getComboBox().getSelectedItem()).getExpr();
    }

    private class TableModelListenerImpl implements TableModelListener {

        @Override
        public void tableChanged(TableModelEvent e) {
            // Skipped while the model clears its cache, or when the remembered column is past the
            // current column count.
            if (!((QueryTableModelExt) lastTable.getModel()).isCacheClearing() && lastCol < lastTable.getColumnCount()) {
                Object value = lastTable.getValueAt(lastRow, lastCol);
                OperatorVal operator = OperatorVal.IGNORE;
                // Null and special values both map to IGNORE.
                if (value != null && !(value instanceof SpecialWidgetValue)) {
                    operator = OperatorVal.getOperator(value.toString());
                }
                // The selection is set only when it differs, which avoids redundant selection
                // changes.
                if (operator != getComboBox().getSelectedItem()) {
                    getComboBox().setSelectedItem(operator);
                }
            }
        }
    }
}
