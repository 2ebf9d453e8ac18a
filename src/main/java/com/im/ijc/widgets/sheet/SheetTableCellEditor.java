/*
 * Cell editor for the sheet's value column that hands editing to a per-field editor chosen by row:
 * row i of the table shows fields.get(i), and fieldEditors maps field ids to editors. Each time
 * editing starts, the editor for that row's field becomes currentEditor and gets a new listener
 * that re-fires its stop and cancel events from this editor, so the JTable only has to listen
 * here. Value, stop, cancel and cell selection are then forwarded to currentEditor, and attach and
 * detach add or remove that listener on the current delegate without changing which delegate is
 * current.
 */
package com.im.ijc.widgets.sheet;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.im.df.api.ddl.DFField;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

import org.openide.util.NbBundle;

final class SheetTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    private final List<? extends DFField> fields;
    private final boolean queryMode;
    private final boolean editable;
    private final Map<String, TableCellEditor> fieldEditors;
    private TableCellEditor currentEditor;
    private CellEditorListener forwardingCellEditorListener;

    /**
     * Keys of fieldEditors are field ids; a row whose field id is not a key gets a placeholder
     * label instead of an editor.
     */
    SheetTableCellEditor(List<? extends DFField> fields, boolean queryMode, boolean editable, Map<String, TableCellEditor> fieldEditors) {
        this.fields = fields;
        this.queryMode = queryMode;
        this.editable = editable;
        this.fieldEditors = fieldEditors;
    }

    TableCellEditor getCurrentEditor() {
        return currentEditor;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Rows map one-to-one onto fields by index, so row must be a valid index into fields.
        DFField editorField = fields.get(row);
        // Scanning the keys for an id equal to the field's picks the same editor that
        // fieldEditors.get(editorField.getId()) would return.
        for (String fieldId : fieldEditors.keySet()) {
            if (editorField.getId().equals(fieldId)) {
                // The old listener is removed before switching, so an earlier delegate no longer
                // forwards its stop or cancel events through this editor.
                if (currentEditor != null && forwardingCellEditorListener != null) {
                    currentEditor.removeCellEditorListener(forwardingCellEditorListener);
                }
                currentEditor = fieldEditors.get(fieldId);
                forwardingCellEditorListener = new CellEditorListener() {

                    @Override
                    public void editingStopped(ChangeEvent e) {
                        fireEditingStopped();
                    }

                    @Override
                    public void editingCanceled(ChangeEvent e) {
                        fireEditingCanceled();
                    }
                };
                currentEditor.addCellEditorListener(forwardingCellEditorListener);
                return currentEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
        }
        // If no editor is registered for the row's field, a placeholder label is shown, and
        // the previous delegate is unhooked and no longer used.
        if (currentEditor != null && forwardingCellEditorListener != null) {
            currentEditor.removeCellEditorListener(forwardingCellEditorListener);
        }
        currentEditor = null;
        forwardingCellEditorListener = null;
        return new JLabel(NbBundle.getMessage(WBSheetTableColumn.class, "WBTableColumn.lbl.nullRenderer"));
    }

    @Override
    public Object getCellEditorValue() {
        return currentEditor != null ? currentEditor.getCellEditorValue() : null;
    }

    @Override
    public boolean isCellEditable(EventObject anEvent) {
        // In query mode any mouse event with at least one click, or any non-mouse event, starts
        // editing; otherwise editing needs the editable flag and MouseClickHandler's approval of
        // the event.
        if (queryMode) {
            if (anEvent instanceof MouseEvent) {
                return ((MouseEvent) anEvent).getClickCount() >= 1;
            } else {
                return true;
            }
        } else {
            return editable && MouseClickHandler.canStartTableCellEditing(anEvent);
        }
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
        // A read-only editor never selects the cell; otherwise the delegate decides, and without
        // one AbstractCellEditor's default returns true.
        if (!editable) {
            return false;
        }
        if (currentEditor != null) {
            return currentEditor.shouldSelectCell(anEvent);
        } else {
            return super.shouldSelectCell(anEvent);
        }
    }

    @Override
    public boolean stopCellEditing() {
        // With no delegate, AbstractCellEditor fires editingStopped to the table's listeners and
        // returns true.
        if (currentEditor != null) {
            return currentEditor.stopCellEditing();
        } else {
            return super.stopCellEditing();
        }
    }

    @Override
    public void cancelCellEditing() {
        //it can be called without getTableCellEditorComponent being called first
        //    in that case just do nothing...
        if (currentEditor != null) {
            currentEditor.cancelCellEditing();
        }
    }

    /**
     * Each call adds the same listener to the delegate again, so calls should alternate with
     * detach to avoid forwarding each event twice.
     */
    public void attach() {
        if (currentEditor != null && forwardingCellEditorListener != null) {
            currentEditor.addCellEditorListener(forwardingCellEditorListener);
        }
    }

    public void detach() {
        if (currentEditor != null && forwardingCellEditorListener != null) {
            currentEditor.removeCellEditorListener(forwardingCellEditorListener);
        }
    }
}
