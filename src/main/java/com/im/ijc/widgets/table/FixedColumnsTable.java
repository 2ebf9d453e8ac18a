/*
 * Keeps a second JTable beside the widget table that shows the leftmost columns and does not
 * scroll horizontally. The fixed table shares the widget table's data model and row and column
 * selection models. It holds one mirror column per widget column. updateColumns reads the fixed
 * count from the widget table and marks the first N widget columns fixed and hidden, and the rest
 * unfixed and shown. Listeners are wired on the first change from zero to a positive count and
 * removed on the change back to zero. Every entry point checks that it runs on the event dispatch
 * thread.
 */
package com.im.ijc.widgets.table;

import com.im.commons.ui.UIUtilities;
import com.im.ijc.widgets.common.table.IJCTables;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import org.openide.util.NbBundle;

/**
 * This class encapsulates non transient data for fixed table and handles its
 * initialization, putting the data to widget table, cleaning.
 */
final class FixedColumnsTable {
    /**
     * Used only to report that the fixed-column setting was dropped because it was too large.
     */
    private static final Logger LOG = Logger.getLogger(FixedColumnsTable.class.getName());

    /**
     * Number of columns from the left that should be fixed (not scrolled
     * horizontally)
     */
    private int fixedColumnCount;

    /**
     * Created once in the constructor and reused across every init and cleanup cycle.
     */
    private final FixedJTable fixedTable;
    private final WBTable wbTable;
    private final WBTableColumnModel wbTableColumnModel;

    /** MouseAdapter responsible for column resize operation */
    private FixedColumnsMouseAdapter columnResizeMouseAdapter;

    /**
     * The next three listeners are taken from the widget table so the fixed table behaves the same
     * way on the column model, header clicks and tooltips; each lookup yields null when no match
     * is registered.
     */
    private TableColumnModelListener columnModelListener;
    private MouseListener columnHeaderListener;
    private MouseListener toolTipManagerListener;

    /**
     * Only builds the fixed JTable; nothing is wired until updateColumns sees a positive fixed
     * count.
     */
    FixedColumnsTable(WBTable wbTable) {
        UIUtilities.checkEDT();

        this.wbTable = wbTable;
        this.wbTableColumnModel = wbTable.getColumnModel();
        this.fixedTable = new FixedJTable(wbTable);
    }

    /**
     * A setting that covers every column is turned into zero, so at least one column stays
     * scrollable. Example: with 5 columns, a setting of 5 gives 0 and a setting of 4 gives 4. A
     * negative setting passes through and isEmpty treats it as empty.
     */
    private void setFixedColumnCount() {
        int fixedColumnCountFromSettings = wbTable.getFixedColumnCount();
        if (fixedColumnCountFromSettings >= wbTableColumnModel.getColumnCount()) {
            fixedColumnCount = 0;
            LOG.info(NbBundle.getMessage(FixedColumnsTable.class, "MSG_FixedColumnCount"));
        } else {
            fixedColumnCount = fixedColumnCountFromSettings;
        }
    }

    /**
     * The listeners are looked up before setFixedTable, and the resize adapter is created before
     * it, because setFixedTable registers all of them on the fixed table.
     */
    private void init() {
        this.columnModelListener = getColumnModelListener();
        this.columnHeaderListener = getColumnHeaderListener();
        this.toolTipManagerListener = getToolTipManagerListener();

        this.columnResizeMouseAdapter = new FixedColumnsMouseAdapter(fixedTable.getTableHeader(), wbTable.getTableHeader());
        setFixedTable();
        wbTable.getTableHeader().addMouseListener(columnResizeMouseAdapter);
        wbTable.addPropertyChangeListener(fixedTable);
    }

    /**
     * Automatic column creation is switched off, so setModel does not replace the mirror columns
     * built by updateColumnsInternal.
     */
    private void setFixedTable() {
        fixedTable.setAutoCreateColumnsFromModel(false);
        fixedTable.setAlignmentY(Component.TOP_ALIGNMENT);
        fixedTable.setGridColor(wbTable.getGridColor());
        fixedTable.setRowHeight(wbTable.getRowHeight());
        fixedTable.setModel(wbTable.getModel());
        fixedTable.setSelectionModel(wbTable.getSelectionModel());

        TableColumnModel fixedTableColumnModel = fixedTable.getColumnModel();

        // set column model
        fixedTableColumnModel.setSelectionModel(wbTableColumnModel.getSelectionModel());
        fixedTableColumnModel.addColumnModelListener(columnModelListener);

        // set header
        JTableHeader fixedTableHeader = fixedTable.getTableHeader();
        // Reordering is disabled here, while the widget table header keeps its own setting.
        fixedTableHeader.setReorderingAllowed(false);
        fixedTableHeader.addMouseListener(columnHeaderListener);
        fixedTableHeader.setDefaultRenderer(wbTable.getTableHeader().getDefaultRenderer());
        fixedTableHeader.addMouseListener(columnResizeMouseAdapter);

        // right click
        IJCTables.provideCellPopupMenu(fixedTable, null);

        // tooltips
        fixedTable.addMouseListener(toolTipManagerListener);
    }

    /**
     * A count of zero or less means the fixed table is not in use and no listeners are attached.
     */
    private boolean isEmpty() {
        return fixedColumnCount <= 0;
    }

    JTable getTable() {
        return fixedTable;
    }

    void updateColumns() {
        // Obe prihadzam z EDT
        UIUtilities.checkEDT();

        // The state before and after rereading the count picks the action: empty to non-empty runs
        // init and then builds the columns; non-empty to non-empty only rebuilds; non-empty to
        // empty rebuilds and then cleans up; empty to empty does nothing.
        boolean wasEmpty = isEmpty();

        setFixedColumnCount();

        if (wasEmpty) {
            if (!isEmpty()) {
                init();
                updateColumnsInternal();
            }
        } else {
            // This rebuild runs before cleanup, so a count of zero sets every widget column
            // unfixed and shown again before the listeners go.
            updateColumnsInternal();

            if (isEmpty()) {
                cleanUpInternal();
            }
        }
    }

    /**
     * Every widget column gets a mirror, not just the fixed ones, so position i means the same
     * column in both tables. Example: a count of 2 over 5 columns fixes and hides widget columns 0
     * and 1, and the three unfixed mirrors report zero width.
     */
    private void updateColumnsInternal() {
        // Clearing first keeps repeated calls from stacking mirrors and detaches the old mirrors
        // from their widget columns.
        fixedTable.removeAllColumns();

        // add requested columns
        for (int i = 0; i < wbTableColumnModel.getColumnCount(); i++) {
            WBTableColumn wbTableColumn = (WBTableColumn)wbTableColumnModel.getColumn(i);

            if (i < fixedColumnCount) {
                wbTableColumn.setFixed(true);
                wbTableColumn.hide();
            } else {
                wbTableColumn.setFixed(false);
                wbTableColumn.show();
            }
            fixedTable.addColumn(wbTableColumn);
        }
    }

    void cleanUp() {
        // Obe prihadzam z EDT
        UIUtilities.checkEDT();

        // Skipped when empty, because then init never ran or cleanup has already removed
        // everything.
        if (!isEmpty()) {
            cleanUpInternal();
        }
    }

    /**
     * Undoes each registration made by init and setFixedTable, then drops the mirrors, which also
     * detaches them from the widget columns.
     */
    private void cleanUpInternal() {
        fixedTable.cleanUp();

        wbTable.getTableHeader().removeMouseListener(columnResizeMouseAdapter);

        DefaultTableColumnModel fixedTableColumnModel = (DefaultTableColumnModel) fixedTable.getColumnModel();
        fixedTableColumnModel.removeColumnModelListener(columnModelListener);
        JTableHeader fixedTableHeader = fixedTable.getTableHeader();
        fixedTableHeader.removeMouseListener(columnResizeMouseAdapter);
        fixedTableHeader.removeMouseListener(columnHeaderListener);

        fixedTable.removeMouseListener(toolTipManagerListener);

        fixedTable.removeAllColumns();
    }

    /**
     * Each of these lookups returns the first listener of the wanted type, or null.
     */
    private TableColumnModelListener getColumnModelListener() {
        for (TableColumnModelListener tcml : wbTableColumnModel.getColumnModelListeners()) {
            if (tcml instanceof WBTableWidget.WidgetColumnModelListener) { return tcml; }
        }
        return null;
    }

    private MouseListener getColumnHeaderListener() {
        for (MouseListener ml : wbTable.getTableHeader().getMouseListeners()) {
            if (ml instanceof WBTable.ColumnHeaderListener) { return ml; }
        }
        return null;
    }

    private MouseListener getToolTipManagerListener() {
        for (MouseListener ml : wbTable.getMouseListeners()) {
            if (ml instanceof ToolTipManager) { return ml; }
        }
        return null;
    }
}
