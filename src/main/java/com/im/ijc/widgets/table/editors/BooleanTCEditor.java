/*
 * Edits boolean cells with a BrowseCheckBox label inside a bordered panel. Each call to
 * getTableCellEditorComponent builds a new panel and checkbox and loads the cell value and field
 * into them. getCellEditorValue reads the value back from the current checkbox. Editing starts
 * only when both the default check and MouseClickHandler allow it.
 */
package com.im.ijc.widgets.table.editors;

import com.chemaxon.df.ui.util.MouseClickHandler;
import com.im.df.api.ddl.DFField;
import com.im.ijc.widgets.checkbox.BrowseCheckBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableCellEditor;

/** Table cell editor for boolean values.
 *
 */
public class BooleanTCEditor extends AbstractCellEditor implements TableCellEditor {

    private BrowseCheckBox checkBox;

    private JPanel panel;

    private final DFField field;

    /** Constructor which creates new boolean editor for
     * specified column field.
     *
     * @param field column field
     */
    public BooleanTCEditor(DFField field) {
        this.field = field;

        // The panel is built once here so getCellEditorValue has a checkbox even before the first
        // edit.
        initPanel();
    }

    @Override
    public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, final int row, final int column) {

        // A fresh panel per edit means each panel gets exactly one ancestor listener.
        initPanel();

        if (isSelected) {
            panel.setBackground(table.getSelectionBackground());
        } else {
            panel.setBackground(table.getBackground());
        }

        // The cell value must be a Boolean or null; any other type fails the cast.
        checkBox.setValue((Boolean) value);
        checkBox.setEdit(true);
        checkBox.setField(field);

        // While editing, a black line replaces the focus border set in initPanel.
        panel.setBorder(new LineBorder(Color.black));

        panel.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                // When the panel leaves the table, focus goes back to the panel's parent
                // container.
                panel.getParent().requestFocusInWindow();
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });

        return panel;
    }

    @Override
    public Object getCellEditorValue() {

        return checkBox.getValue();
    }

    @Override
    public boolean isCellEditable(EventObject anEvent) {
        return super.isCellEditable(anEvent) && MouseClickHandler.canStartTableCellEditing(anEvent);
    }

    private void initPanel() {
        panel = new JPanel() {

            @Override
            public void validate() {
                super.validate();

                // Every layout pass moves focus to the checkbox label so keyboard input reaches
                // it.
                checkBox.getLabel().requestFocusInWindow();

                repaint();
            }

            @Override
            public void requestFocus() {

                checkBox.getLabel().requestFocusInWindow();
            }

        };
        panel.setLayout(new BorderLayout());
        checkBox = new BrowseCheckBox(null);

        panel.add(checkBox.getLabel(), BorderLayout.CENTER);

        panel.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
    }

}
