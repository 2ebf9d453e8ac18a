/*
 * Shows a context menu on a MolMatrixTable column header or row header for picking a new column or
 * row count. The popup offers up to 11 numbers around the current count. Choosing one writes the
 * column count or a derived cell height into the widget's settings, applies them and fires a
 * settings change. The row count is not stored; it is computed as the viewport height divided by
 * the cell height.
 */
package com.im.ijc.widgets.molmatrix;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openide.awt.Actions;
import org.openide.util.NbBundle;

public final class HeaderPopupMouseListener extends MouseAdapter {

    private final MolMatrixTable table;
    private final Component component;
    private static final int OFFSET = 5;
    private final IRType type;

    /**
     * Instances come only from the two factory methods, which pair a header component with the
     * matching update type.
     */
    private HeaderPopupMouseListener(MolMatrixTable table, Component component, IRType type) {
        this.table = table;
        this.component = component;
        this.type = type;
    }

    public static HeaderPopupMouseListener createForColumns(MolMatrixTable table) {
        return new HeaderPopupMouseListener(table, table.getTableHeader(), IRType.UPDATE_COLUMN);
    }

    public static HeaderPopupMouseListener createForRows(MolMatrixTable table){
        // The row header is taken from the table's enclosing scroll pane, so that pane and its row
        // header must already exist.
        return new HeaderPopupMouseListener(table, table.findParentScrollPane().getRowHeader().getView(), IRType.UPDATE_ROW);
    }

    /**
     * The popup trigger is checked on both press and release because platforms differ in which
     * event carries it.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        showPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    private void showPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            JPopupMenu menu = createHeaderPopupMenu();
            menu.show(component, e.getX(), e.getY());
        }
    }

    private JPopupMenu createHeaderPopupMenu() {
        MolMatrixWidget widget = table.getWidget();
        MolMatrixSettings tableSettings = widget.getWidgetSettings();

        // Columns come straight from the settings; rows are the visible rows, for example 600 /
        // 100 = 6 for a 600-pixel viewport with 100-pixel cells.
        int currentCount = (type == IRType.UPDATE_COLUMN) ? 
                tableSettings.getColumnsCount() :
                widget.getTable().getParent().getHeight() / tableSettings.getCellHeight();
        JPopupMenu menu = new JPopupMenu();

        JMenu subMenu = new JMenu(type.getName());

        // The list starts OFFSET below the current count but not under 1. For a current count of
        // 4, min = -1 becomes 1 and the menu lists 1 to 11. For 8 it lists 3 to 13.
        int min = currentCount - OFFSET;
        if (min < 2) {
            min = 1;
        }
        // min + 2 * OFFSET + 1 as the exclusive end gives 11 entries.
        for (int i = min; i < min + 2 * OFFSET + 1; i++) {
            addActionToMenu(subMenu, new InsertRemoveRC(type, i, (i == currentCount)));
        }
        menu.add(subMenu);
        return menu;
    }

    /**
     * Actions.connect ties the menu item's text and enabled state to the action.
     */
    private void addActionToMenu(JMenu menu, Action action) {
        JMenuItem menuItem = new JMenuItem();
        Actions.connect(menuItem, action, true);
        menu.add(menuItem);
    }

    enum IRType {

        UPDATE_COLUMN("HeaderPopupMouseListener.msg.columns"),
        UPDATE_ROW("HeaderPopupMouseListener.msg.rows");
        private String key;

        IRType(String key) {
            this.key = key;
        }

        public String getName() {
            return NbBundle.getMessage(HeaderPopupMouseListener.class, key);
        }
    }

    private class InsertRemoveRC extends AbstractAction {
        private final IRType type;
        private final int val;

        InsertRemoveRC(IRType type, int val, boolean current) {
            // The current count is marked "(x)" and disabled, so only a different value can be
            // chosen.
            super(String.valueOf(val) + (current ? " (x)" : ""));
            this.type = type;
            this.val = val;
            setEnabled(!current);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            MolMatrixWidget widget = table.getWidget();
            MolMatrixSettings tableSettings = widget.getWidgetSettings();
            switch (type) {
                case UPDATE_COLUMN:
                    tableSettings.setColumnsCount(val);
                    widget.updateSettings(tableSettings);
                    break;
                case UPDATE_ROW:
                    int height = widget.getTable().getParent().getHeight();
                    // Rows are changed by resizing cells to fit the viewport. For example, 600
                    // pixels and 8 rows give an integer cell height of 75.
                    tableSettings.setCellHeight(height/val);
                    widget.updateSettings(tableSettings);
                    break;
                default:
                    throw new IllegalArgumentException("unknown action type: " + type);
            }
            widget.fireSettingsChanged();
        }
    }
}
