/*
 * Shows the query form of a master table as a one-row Swing table, in which each cell holds the
 * working query's condition for that column's field. The model reads its columns from the master
 * table and its cell values from the result set. Editors and renderers are chosen by the queryable
 * capability class of each column. Header drags are mirrored onto the master table: the column
 * model records the first source index and the last target index while dragging, and the header's
 * mouse release forwards that move and clears the model cache. A right-click on an editable cell
 * opens an operator menu, which is given the popup listener as a Runnable that starts editing that
 * cell.
 */
package com.im.ijc.widgets.table.querymode;

import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.table.WBTable;
import com.im.ijc.widgets.table.WBTableWidget;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.CellEditor;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class QueryTable extends JTable implements QueryTableExt {

    private final DFResultSet resultset;
    private final WBTableWidget widget;
    private final WBTable masterTable;
    /**
     * Set by the header's drag listener and read on mouse release, so a plain click on the header
     * never forwards a move.
     */
    private boolean isMouseDragging = false;
    /**
     * First source index seen by the column model during the current drag, or -1 when no move is
     * pending. Together with toIndex it forms the net move: dragging from 1 over 2 to 3 calls
     * moveColumn(1,2) and then moveColumn(2,3), leaving 1 and 3.
     */
    private int fromIndex = -1;
    private int toIndex = -1;

    public QueryTable(DFResultSet resultset, WBTableWidget widget, WBTable masterTable) {
        super(new QueryTableModel(masterTable, resultset));
        this.resultset = resultset;
        this.widget = widget;
        this.masterTable = masterTable;
        getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (isMouseDragging()) {
                    setMouseDragging(false);
                    // A drag that ends where it started leaves fromIndex equal to toIndex, so
                    // nothing is forwarded. Both indices are reset either way so the next drag
                    // starts fresh.
                    if (fromIndex != -1 && toIndex != -1
                            && fromIndex != toIndex) {
                        // Applies the net move to the master table, then clears the model cache so
                        // that column classes, names and values are rebuilt in the new order.
                        QueryTable.this.masterTable.moveColumn(fromIndex, toIndex);
                        fromIndex = -1;
                        toIndex = -1;
                        TableModel tm = getModel();
                        if (tm instanceof QueryTableModel) {
                            ((QueryTableModel) tm).clearCache();
                        }
                    } else {
                        fromIndex = -1;
                        toIndex = -1;
                    }
                }
            }
        });
        getTableHeader().addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Only marks that a drag happened; the actual indices come from the column model's
                // moveColumn override.
                setMouseDragging(true);
                super.mouseDragged(e);
            }
        });
        setRowHeight(100);
        setColumnSelectionAllowed(true);
        // Both the column and the row selection are single, so at most one cell is selected at a
        // time.
        getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Each capability class reported by the providers gets its own renderer and editor. The
        // model's getColumnClass returns that class, which is how JTable picks them.
        for (Class c : QueryTableUISupport.getQueriableTypes()) {
            setDefaultRenderer(c, QueryTableUISupport.createRenderer(c));
            setDefaultEditor(c, QueryTableUISupport.createEditor(c));
        }
        // Columns with no matching capability report Object.class and fall back to this renderer.
        setDefaultRenderer(Object.class, new ExpressionRenderer());
        Color c = UIUtilities.mixColors(getSelectionBackground(), getBackground(), 0.81f);
        setSelectionBackground(c);
        setSelectionForeground(getForeground());
        setGridColor(Color.DARK_GRAY);
        addMouseListener(new CellPopupListener());
    }

    @Override
    public WBTableWidget getWidget() {
        return widget;
    }

    @Override
    public WBTable getTable() {
        return masterTable;
    }

    /**
     * The override lets the table see each step of a header drag: fromIndex keeps the first step's
     * source, and toIndex is updated on every step.
     */
    @Override
    protected TableColumnModel createDefaultColumnModel() {
        return new DefaultTableColumnModel() {
            @Override
            public void moveColumn(int columnIndex, int newIndex) {
                if (fromIndex == -1) {
                    fromIndex = columnIndex;
                }
                toIndex = newIndex;
                super.moveColumn(columnIndex, newIndex);
            }
        };
    }

    private void setMouseDragging(boolean dragging) {
        isMouseDragging = dragging;
    }

    private boolean isMouseDragging() {
        return isMouseDragging;
    }

    @Override
    public DFResultSet getResultSet() {
        return resultset;
    }

    @Override
    public void tryToExecuteQuery() {
        CommonWidgetsUtils.executeQuery(widget.getView());
    }

    class CellPopupListener extends MouseAdapter implements Runnable {

        /**
         * Cell under the last mouse event, or -1 when that event was not a popup trigger; run()
         * relies on these values.
         */
        private int col;
        private int row;

        /**
         * Popup triggers arrive on press on some platforms and on release on others, so both
         * events are checked.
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
            // Reset before the trigger check, so run() never uses a cell left over from an earlier
            // event.
            col = -1;
            row = -1;
            if (!e.isPopupTrigger()) {
                return;
            }
            Point p = new Point(e.getX(), e.getY());
            col = columnAtPoint(p);
            row = rowAtPoint(p);
            // Stops for cells the model rejects: fields without edit support, non-queryable
            // fields, and cells showing multiple queries or an unbound value.
            if(!isCellEditable(row, col)){
                return;
            }
            final DFField field = ((QueryTableModel) getModel()).getField(row, col);
            if (row == 0) {
                if (!field.isQueryable()) {
                    return;
                }
                // Cancels any open edit before the menu appears, discarding its uncommitted text.
                final CellEditor ce = getCellEditor();
                if (ce != null) {
                    ce.cancelCellEditing();
                }

                boolean showPopup = true;
                // no popup for a structure column that holds no expression
                if (DFFields.isStructure(field) && !(getValueAt(0, col) instanceof DFTermExpression)) {
                    showPopup = false;
                }
                if (showPopup) {
                    // The listener itself is passed as the Runnable, so its run() edits the cell
                    // recorded above.
                    JPopupMenu contextMenu = CommonWidgetsUtils.createOperatorPopupMenu(getResultSet(), field, this);
                    contextMenu.show(QueryTable.this, p.x, p.y);
                }
            }
        }

        @Override
        public void run() {
            // starts editing the cell the popup was shown for, unless it holds a structure
            if (col != -1 && row != -1) {
                final DFField field = ((QueryTableModel) getModel()).getField(row, col);
                // Structure cells are left unedited by this path.
                if (!DFFields.isStructure(field)) {
                    editCellAt(row, col);
                }
            }
        }
    }

}
