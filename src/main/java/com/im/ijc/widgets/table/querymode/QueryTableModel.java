/*
 * Backs the query table with a single row whose cells show, for each master-table column, the part
 * of the result set's working query on that column's field. Column info and per-column expressions
 * are two lazily built caches, guarded by initLock and rebuilt by init() on the next TableModel
 * call after either is cleared. Adding, removing or moving a column in the master table drops the
 * column cache. A change of the workingQuery property drops only the expressions and refires the
 * data. Edits go back to the result set: structures as molecules, everything else as text
 * validated and applied through CommonWidgetsUtils.
 */
package com.im.ijc.widgets.table.querymode;

import com.im.commons.ui.UIUtilities;
import com.im.df.api.capabilities.DBFieldHasOracleTextIndex;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;
import com.im.ijc.widgets.common.table.EmptyTableColumnModelListener;
import com.im.ijc.widgets.table.WBTable;
import com.im.ijc.widgets.table.WBTableColumn;
import com.im.ijc.widgets.table.WBTableColumnModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;

import org.openide.util.WeakListeners;

final public class QueryTableModel extends AbstractTableModel implements QueryTableModelExt {

    private WBTable masterTable;
    private DFResultSet resultset;
    /**
     * Guards cache and exprInitialized, which the listeners clear and the TableModel methods
     * rebuild.
     */
    private final Object initLock = new Object();
    /**
     * One entry per master-table column in getAllColumns order, or null until init() runs. Entry i
     * describes column i of this model.
     */
    private List<ColInfo> cache;
    /**
     * False when the expressions in cache must be re-read from the working query.
     */
    private boolean exprInitialized;
    /**
     * While true, workingQuery events are ignored; the update callback in evaluateAndSetValueAt
     * sets it back to false.
     */
    private boolean ignoreChangesInWorkingQuery;
    private TableColumnModelListener masterTableCMListener;
    private final PropertyChangeListener rsListener;
    /**
     * True only while clearCache fires its structure event, so listeners can tell a cache rebuild
     * from other changes.
     */
    private boolean cacheClearing;
    /**
     * Result of the last queryUpdateRSFromTextWidget call, returned again when the same value is
     * committed twice.
     */
    private boolean lastEvaluationResult;

    public QueryTableModel(WBTable masterTable, DFResultSet resultset) {
        this.masterTable = masterTable;
        this.resultset = resultset;

        ignoreChangesInWorkingQuery = false;

        // -- listener for column changes in the master table
        masterTableCMListener = new EmptyTableColumnModelListener() {
            // Coalesces bursts of column events: each event sets the flag and queues a task, and
            // only the first queued task to run clears the cache. For example, three moves in one
            // drag give a single clearCache.
            private boolean cacheUpdatePending = false;

            @Override
            public void columnAdded(TableColumnModelEvent e) {
                update();
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
                update();
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
                update();
            }

            private void update() {
                cacheUpdatePending = true;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (cacheUpdatePending) {
                            clearCache();
                            cacheUpdatePending = false;
                        }
                    }
                });
            }
        };
        WBTableColumnModel cm = masterTable.getColumnModel();
        // The listener is wrapped weakly so the master column model does not keep this model
        // alive. The masterTableCMListener field holds the strong reference that keeps the
        // listener from being collected.
        cm.addColumnModelListener((TableColumnModelListener) WeakListeners.create(TableColumnModelListener.class,
                masterTableCMListener, cm));

        // -- listener for working query
        rsListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only the working query matters here; other result set properties leave the
                // caches as they are.
                if ("workingQuery".equals(evt.getPropertyName())) {
                    if (ignoreChangesInWorkingQuery) {
                        return;
                    }
                    // Only expressions are dropped; the column list stays valid because the
                    // columns did not change.
                    clearExprCache();
                    UIUtilities.invokeInAwtOrLater(new Runnable() {
                        @Override
                        public void run() {
                            // refresh the displayed values
                            fireTableDataChanged();
                        }
                    });
                }
            }
        };
        // Registered weakly for the same reason as the column listener; the rsListener field keeps
        // the listener reachable.
        resultset.addPropertyChangeListener(WeakListeners.propertyChange(rsListener, resultset));
    }

    private void clearExprCache() {
        synchronized (initLock) {
            if (cache != null) {
                for (ColInfo col : cache) {
                    // Only the term is cleared; the stale value stays until init() overwrites it,
                    // which exprInitialized=false guarantees on the next access.
                    col.clearExpr();
                }
            }
            exprInitialized = false;
        }
    }

    private void init() {
        synchronized (initLock) {
            // -- cache of columns
            if (this.cache == null) {
                // Filled in a local list and assigned to the field only once complete.
                List<ColInfo> cache = new ArrayList<ColInfo>();
                WBTableColumnModel cm = masterTable.getColumnModel();
                for (WBTableColumn col : cm.getAllColumns()) {
                    cache.add(new ColInfo(col.getField()));
                }
                this.cache = cache;
                // expressions are not yet set
                this.exprInitialized = false;
            }
            // -- cache of expressions
            if (!exprInitialized) {
                DFTermExpression query = resultset.getWorkingQuery();
                for (ColInfo col : cache) {
                    Object presentInQuery = CommonWidgetsUtils.findFieldInQuery(col.getField(), query);
                    
                    DFTermExpression expr = null;
                    Object value;
                    if (presentInQuery instanceof DFTermExpression) {                        
                        expr = (DFTermExpression) presentInQuery;
                        // Structure cells keep the expression object itself for the structure
                        // renderer; other types show the expression as text.
                        if (DFFields.isStructure(col.getField())) {
                            value = expr;
                        } else {
                            value = CommonWidgetsUtils.computeExpressionAsText(expr);
                        }
                    } else {
                        // A result that is not an expression is stored as the cell value
                        // unchanged.
                        value = presentInQuery;
                    }
                    // For columns that can't be edited, setExpr ignores both arguments and stores
                    // NOT_PART_OF_QUERY.
                    col.setExpr(expr, value);
                }
                exprInitialized = true;
            }
        }
    }

    /**
     * Clear cache e.g. after change of order of columns
     */
    @Override
    public void clearCache() {
        synchronized (initLock) {
            // Dropping the column cache also drops the expressions, because init() resets
            // exprInitialized when it rebuilds the cache.
            cache = null;
        }
        cacheClearing = true;
        // The finally block resets the flag even if a listener throws.
        try {
            // setting cache to null does not force refresh of table headers -> we need general fire
            fireTableStructureChanged();
        } finally {
            cacheClearing = false;
        }
    }

    @Override
    public boolean isCacheClearing() {
        return cacheClearing;
    }

    // -- Methods of TableModel

    @Override
    public int getRowCount() {
        // The query form is a single row; every cell method rejects any row other than 0.
        return 1;
    }

    @Override
    public int getColumnCount() {
        init();
        return cache.size();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        init();
        return cache.get(columnIndex).getColTypeClass();
    }

    @Override
    public String getColumnName(int column) {
        init();
        // The name comes from the master table by index, not from the cache.
        return masterTable.getColumnName(column);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        checkRowIndexAndInit(rowIndex);
        ColInfo col = cache.get(columnIndex);
        if (!col.isEditSupported()) {
            return false;
        }
        Object value = getValueAt(rowIndex, columnIndex);
        // Cells showing several queries or an unbound field are read-only even when the field type
        // is editable.
        return value != SpecialWidgetValue.MULTIPLE_QUERIES && value != SpecialWidgetValue.UNBOUND;
    }

    private void checkRowIndexAndInit(int rowIndex) {
        if (rowIndex != 0) {
            throw new IllegalArgumentException();
        }
        init();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        checkRowIndexAndInit(rowIndex);
        return cache.get(columnIndex).getValue();
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        checkRowIndexAndInit(rowIndex);
        ColInfo colInfo = cache.get(columnIndex);
        // Structure columns expect a MarvinStructure value and update the molecule in the query
        // directly; all other columns go through the text path.
        if (colInfo.getColTypeClass().equals(DFFieldStructureCapability.class)) {
            CommonWidgetsUtils.updateMoleculeInQuery(resultset, colInfo.getField(), (MarvinStructure) aValue);
        } else {
            evaluateAndSetValueAt(aValue, rowIndex, columnIndex, true);
        }
    }

    // -- Methods of QueryTableModelExt

    public boolean evaluateValueAt(Object aValue, int rowIndex, int columnIndex) {
        Object oldValue = getValueAt(rowIndex, columnIndex);
        // When the cell was empty and nothing is entered, false is returned without validating.
        if(oldValue == null && aValue == null) {
            return false;
        }
        checkRowIndexAndInit(rowIndex);
        // Validation only: the working query is not changed.
        return CommonWidgetsUtils.queryValidateFromTextWidget(resultset, cache.get(columnIndex).getField(), (String) aValue);
    }

    public boolean evaluateAndSetValueAt(Object aValue, int rowIndex, int columnIndex, boolean ignoreChanges) {
        
        Object oldValue = getValueAt(rowIndex, columnIndex);
        // Leaving an empty cell empty counts as success and does not touch the result set.
        if (oldValue == null && aValue == null) {
            return true;
        }
        // Re-committing the current text, for example "5" over "5", skips the update and repeats
        // the last result.
        if (oldValue != null && aValue != null && oldValue.equals(aValue)) {
            return lastEvaluationResult;
        }
        checkRowIndexAndInit(rowIndex);
        // The result set is changed here. While ignoreChangesInWorkingQuery is false, its
        // workingQuery event then clears the expression cache, and the cell shows the text derived
        // from the new query.
        lastEvaluationResult = CommonWidgetsUtils.queryUpdateRSFromTextWidget(resultset, cache.get(columnIndex).getField(), (String) aValue, new Runnable() {
            @Override
            public void run() {
                //update is automatic
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The second callback re-enables handling of workingQuery events.
                ignoreChangesInWorkingQuery = false;
            }
        });
        return lastEvaluationResult;
    }

    @Override
    public DFTermExpression getExpressionIfExists(int columnIndex) {
        // Null when the column has no expression in the working query or can't be edited.
        init();
        return cache.get(columnIndex).getExpression();
    }

    @Override
    public DFField getField(int rowIndex, int columnIndex) {
        init();
        // rowIndex is not checked; only the column decides the field.
        return cache.get(columnIndex).getField();
    }

    private static class ColInfo {

        private final DFField field;
        private boolean supportsEdit;
        private DFTermExpression term;
        private Object value;
        // class for renderer and editor
        private Class<?> colTypeClass;

        /**
         * Picks the first capability from getQueriableTypes that the field has. For example, a
         * text field maps to DFFieldTextCapability.class, which selects the text editor. With no
         * match the class stays Object and editing stays off.
         */
        ColInfo(DFField field) {
            this.field = field;
            // supported if there is renderer/editor for:
            supportsEdit = false;
            colTypeClass = Object.class;
            for (Class<? extends DFCapability> cap : QueryTableUISupport.getQueriableTypes()) {
                if (DIFUtilities.findCapability(field, cap) != null) {
                    colTypeClass = cap;
                    supportsEdit = true;
                    break;
                }
            }
            // An Oracle text index enables editing even when no queryable capability matched,
            // leaving the column class unchanged.
            if (DIFUtilities.findCapability(field, DBFieldHasOracleTextIndex.class) != null) {
                supportsEdit = true;
            }
            // field must be queryable
            if (!field.isQueryable()) {
                // Checked last, so a non-queryable field is never editable, whatever matched
                // above.
                supportsEdit = false;
            }
        }

        void clearExpr() {
            term = null;
        }

        void setExpr(DFTermExpression term, Object value) {
            if (isEditSupported()) {
                this.term = term;
                this.value = value;
            } else {
                clearExpr();
                this.value = SpecialWidgetValue.NOT_PART_OF_QUERY;
            }
        }

        public DFField getField() {
            return field;
        }

        public Class<?> getColTypeClass() {
            return colTypeClass;
        }

        public boolean isEditSupported() {
            return supportsEdit;
        }

        public DFTermExpression getExpression() {
            return term;
        }

        public Object getValue() {
            return value;
        }
    }
}
