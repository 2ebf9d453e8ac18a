/*
 * Static builders for table popup menus: a fixed header menu of sort, field and formatting
 * actions, and a cell menu whose entries depend on the clicked column's renderer and on the
 * operating system. provideCellPopupMenu attaches a mouse listener that, on a popup trigger, moves
 * the selection to the clicked cell, cancels any active edit, builds a fresh cell menu for that
 * column's renderer, hands a Cacheable renderer to the callback and shows the menu at the click
 * point.
 */
package com.im.ijc.widgets.common.table;

import com.im.commons.Callback;
import com.im.ijc.core.api.actions.ConditionalFormattingAction;
import com.im.ijc.core.api.actions.ConvertFieldTypeAction;
import com.im.ijc.core.api.actions.DeleteDFFieldAction;
import com.im.ijc.core.api.actions.DeleteRowsAction;
import com.im.ijc.core.api.actions.DeleteSelectedDataAction;
import com.im.ijc.core.api.actions.DetailViewSelectedDataAction;
import com.im.ijc.core.api.actions.DownloadSelectedDataAction;
import com.im.ijc.core.api.actions.IJCWidgetPropertiesAction;
import com.im.ijc.core.api.actions.ReloadWidgetURLAction;
import com.im.ijc.core.api.actions.RenameDFFieldAction;
import com.im.ijc.core.api.actions.SearchByValueAction;
import com.im.ijc.core.api.actions.SearchByValueAddAction;
import com.im.ijc.core.api.actions.SortAscAction;
import com.im.ijc.core.api.actions.SortDescAction;
import com.im.ijc.core.api.actions.StartEditSelectedDataAction;
import com.im.ijc.core.api.actions.UnsortAllAction;
import com.im.ijc.core.api.renderers.RenderersBinding;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.widgets.common.CommonWidgetsUtils;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.CellEditor;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.PasteAction;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;

public final class IJCTables {

    /**
     * Static-only utility; no instances.
     */
    private IJCTables() {
    }

    /**
     * Each call returns a new menu; separators split sorting, field editing, and formatting and
     * properties.
     */
    public static JPopupMenu createHeaderPopupMenu() {
        final JPopupMenu menu = new JPopupMenu();
        CommonWidgetsUtils.addActionToMenu(menu, SortAscAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, SortDescAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, UnsortAllAction.class);
        menu.addSeparator();
        CommonWidgetsUtils.addActionToMenu(menu, RenameDFFieldAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, DeleteDFFieldAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, ConvertFieldTypeAction.class);
        menu.addSeparator();
        CommonWidgetsUtils.addActionToMenu(menu, ConditionalFormattingAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, IJCWidgetPropertiesAction.class);
        return menu;
    }

    /**
     * The popup focuses on the clicked cell. if the cell is in a row selected
     * out of several rows the selection will be changed to a single row
     * selection
     */
    public static void provideCellPopupMenu(final JTable table, 
            final Callback<IJCWidget.Cacheable> cacheableSetter) {

        // The listener is added here and not removed; each further call adds another listener to
        // the same table.
        table.addMouseListener(new CellPopupListener(table, cacheableSetter));
    }

    public static JPopupMenu createCellPopupMenu(
            final TableCellRenderer renderer) {
        final JPopupMenu menu = new JPopupMenu();

        CommonWidgetsUtils.addActionToMenu(menu, StartEditSelectedDataAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, DetailViewSelectedDataAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, DownloadSelectedDataAction.class);
        menu.addSeparator();

        // The reload entry appears only for Cacheable renderers, the same ones CellPopupListener
        // passes to the cacheable callback.
        if (renderer instanceof IJCWidget.Cacheable) {
            CommonWidgetsUtils.addActionToMenu(menu, ReloadWidgetURLAction.class);
            menu.addSeparator();
        }

        CommonWidgetsUtils.addActionToMenu(menu, SearchByValueAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, SearchByValueAddAction.class);
        menu.addSeparator();
        CommonWidgetsUtils.addActionToMenu(menu, CutAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, CopyAction.class);

        // The Office copy entry is offered only when running on Windows.
        if (Utilities.isWindows()) {
            // The cast through raw Class lets the class literal pass as Class<? extends
            // SystemAction>; it is unchecked, so nothing is verified at runtime.
            CommonWidgetsUtils.addActionToMenu(menu, (Class<? extends SystemAction>) (Class) CopyToMSOfficeAction.class);
        }

        CommonWidgetsUtils.addActionToMenu(menu, PasteAction.class);
        menu.addSeparator();
        CommonWidgetsUtils.addActionToMenu(menu, DeleteSelectedDataAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, DeleteRowsAction.class);
        CommonWidgetsUtils.addActionToMenu(menu, DeleteDFFieldAction.class);
        menu.addSeparator();

        // Conditional formatting is offered from a cell only when its renderer is a
        // RenderersBinding.Classifier.
        if (renderer instanceof RenderersBinding.Classifier) {
            CommonWidgetsUtils.addActionToMenu(menu, ConditionalFormattingAction.class);
        }

        CommonWidgetsUtils.addActionToMenu(menu, IJCWidgetPropertiesAction.class);
        return menu;
    }

    private static final class CellPopupListener extends MouseAdapter {

        private final JTable table;
        private final Callback<IJCWidget.Cacheable> cacheableSetter;

        /**
         * Leaves cacheableSetter null, so Cacheable renderers are never reported.
         */
        private CellPopupListener(JTable table) {
            this(table, null);
        }

        private CellPopupListener(JTable table, Callback<IJCWidget.Cacheable> cacheableSetter) {
            this.table = table;
            this.cacheableSetter = cacheableSetter;
        }

        /**
         * Press and release both call maybeShowPopup because Swing platforms differ in which of
         * the two is the popup trigger.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            // A disabled table shows no popup and its selection is left alone.
            if (e.isPopupTrigger() && table.isEnabled()) {
                final Point p = e.getPoint();
                final int col = table.columnAtPoint(p);
                final int row = table.rowAtPoint(p);

                // When the clicked cell is already in both the row and column selection, a
                // multi-cell selection is kept; otherwise selection collapses to that single cell.
                if (!table.isRowSelected(row) || !table.isColumnSelected(col)) {
                    table.getSelectionModel().setSelectionInterval(row, row);
                    table.getColumnModel().getSelectionModel()
                            .setSelectionInterval(col, col);
                }

                // rowAtPoint and columnAtPoint return -1 outside cells; for example, a click in
                // empty space below the last row gives row -1, so no menu is shown.
                if (row < 0 || row >= table.getRowCount() || col < 0) {
                    return; // outside of table bounds, popup is not shown
                }

                final CellEditor ce = table.getCellEditor();

                if (ce != null) {
                    // Cancelling discards an uncommitted edit before any menu action reads the
                    // cell data.
                    ce.cancelCellEditing();
                }


                final TableColumn tc = table.getColumnModel().getColumn(col);
                // TableColumn returns null when no renderer was set on the column; then both
                // instanceof checks fail, and the reload and conditional formatting entries are
                // left out.
                final TableCellRenderer r = tc.getCellRenderer();

                // The menu is rebuilt for every trigger, so its entries follow the clicked
                // column's renderer.
                final JPopupMenu contextMenu = createCellPopupMenu(r);

                if (cacheableSetter != null && r instanceof IJCWidget.Cacheable) {
                    cacheableSetter.apply((IJCWidget.Cacheable) r);
                }

                // A menu with no entries is not shown.
                if (contextMenu.getComponentCount() > 0) {
                    contextMenu.show(table, p.x, p.y);
                }
            }
        }
    }
}
