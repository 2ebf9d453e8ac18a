package com.im.ijc.widgets.table.editors;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.im.ijc.core.api.ui.ListEditor;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;

/**
 * Edits a text array in a modal list dialog. The cell shows a label while the dialog is open.
 */
public class TextArrayTCEditor extends AbstractCellEditor implements TableCellEditor {

    private final JLabel editorComponent;
    private final ListEditor editor = new ListEditor();

    public TextArrayTCEditor() {
        final JLabel jl = new JLabel(NbBundle.getMessage(TextArrayTCEditor.class, "TextArrayTCEditor.Editing"));
        jl.setHorizontalAlignment(SwingConstants.CENTER);
        editorComponent = jl;
    }

    @Override
    public Object getCellEditorValue() {
        // Always returns a new String array with one toString result per list item, including an
        // empty array for an empty list.
        Object[] items = editor.getItemsAsArray();
        String[] values = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            values[i] = items[i].toString();
        }
        return values;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The cell value must be an Object array, otherwise this cast throws.
        Object[] items = (Object[]) value;
        editor.setItems(items);
        final DialogDescriptor dd = new DialogDescriptor(editor, NbBundle.getMessage(TextArrayTCEditor.class, "TextArrayTCEditor.EditItems"));
        dd.setModal(true);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Object value = DialogDisplayer.getDefault().notify(dd);
                // Any result other than CANCEL_OPTION commits the list, including closing the
                // dialog without a button.
                if (value != DialogDescriptor.CANCEL_OPTION) {
                    stopCellEditing();
                } else {
                    cancelCellEditing();
                }
            }
        });
        return editorComponent;
    }

    @Override
    public boolean isCellEditable(EventObject anEvent) {
        // Both the default event check and MouseClickHandler must allow editing to start.
        return super.isCellEditable(anEvent) && MouseClickHandler.canStartTableCellEditing(anEvent);
    }
}
