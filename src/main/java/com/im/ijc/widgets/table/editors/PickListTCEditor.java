package com.im.ijc.widgets.table.editors;

import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.ui.PickListSelector;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;

/**
 * Cell editor that never edits in place. The cell shows a label while a pick-list selector opens
 * after the current event, and the chosen value is written straight into the table model.
 */
public class PickListTCEditor extends DefaultCellEditor implements TableCellEditor {

    private final DFField field;
    @GuardedBy("afterEditValueLock")
    private Object afterEditValue;
    private final Object afterEditValueLock = new Object();

    public PickListTCEditor(DFField field) {
        super(new JTextField());
        this.field = field;
        setClickCountToStart(2);
        final JLabel lab = new JLabel(NbBundle.getMessage(PickListTCEditor.class, "LBL_OpeningEditor"));
        lab.setHorizontalAlignment(SwingConstants.CENTER);
        editorComponent = lab;
    }

    @Override
    public Component getTableCellEditorComponent(final JTable table, final Object value, boolean isSelected,
            final int row, final int column) {
        setAfterEditValue(null);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Editing is cancelled before the selector opens, so the table drops this editor
                // and never reads getCellEditorValue. The result is stored through setValueAt
                // instead.
                fireEditingCanceled();
                final Object newValue = PickListSelector.openSelector(field, value, true);
                // The CANCELLED marker is compared by identity. When the user cancels, the cell
                // keeps its old value and getAfterEditValue stays null.
                if (newValue != PickListSelector.CANCELLED) {
                    setAfterEditValue(newValue);
                    table.setValueAt(newValue, row, column);
                }
                table.requestFocus();
            }
        });
        return editorComponent;
    }

    public Object getAfterEditValue() {
        synchronized (afterEditValueLock) {
            return afterEditValue;
        }
    }

    @Override
    public Object getCellEditorValue() {
        // Always null, because the edited value reaches the model through setValueAt.
        return null;
    }

    @Override
    public boolean stopCellEditing() {
        return true;
    }

    private void setAfterEditValue(final Object newValue) {
        synchronized (afterEditValueLock) {
            afterEditValue = newValue;
        }
    }
}
