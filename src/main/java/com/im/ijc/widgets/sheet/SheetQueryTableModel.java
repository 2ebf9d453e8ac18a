/*
 * A table model with one row for each master table field and two columns. Column 0 is read from
 * the master table's model; column 1 shows that field's condition in the result set's working
 * query. Rows are cached as FieldInfo objects built lazily by init(). A "workingQuery" change only
 * resets the stored expressions and fires a data change. clearCache drops the whole row list and
 * fires a structure change. Edits are written to the result set, not to the cache; the cache is
 * refreshed only through the workingQuery listener or clearCache.
 */
package com.im.ijc.widgets.sheet;

import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.SpecialWidgetValue;
import com.im.ijc.widgets.table.querymode.QueryTableModelExt;
import com.im.ijc.widgets.table.querymode.QueryTableUISupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.openide.util.WeakListeners;

final class SheetQueryTableModel extends AbstractTableModel implements QueryTableModelExt {
    private static final Logger LOG = Logger.getLogger( SheetQueryTableModel.class.getName() );
    private final WBSheetTable masterTable;
    private final DFResultSet resultset;
    /**
     * Guards cache and exprInitialized in init and clearExprCache. The object is created with new,
     * so no other code holds its monitor.
     */
    private final Object initLock = new Integer( 20080129 );
    private List<QueryTableUISupport.FieldInfo> cache;
    private boolean exprInitialized;
    private final PropertyChangeListener rsListener;
    /**
     * True only while clearCache fires its structure change, so listeners can recognise that event
     * through isCacheClearing.
     */
    private boolean cacheClearing;
    /**
     * The row whose expression getExpressionIfExists answers, set by the query table's renderer.
     */
    private int expressionRow;

    SheetQueryTableModel( WBSheetTable masterTable, DFResultSet resultset ) {
        this.masterTable = masterTable;
        this.resultset = resultset;

        rsListener = new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                if( "workingQuery".equals( evt.getPropertyName() ) ) {
                    clearExprCache();
                    fireTableDataChanged();
                }
            }
        };
        // The result set gets only a weak wrapper. The rsListener field holds the strong
        // reference, so the listener lives exactly as long as this model, and the result set does
        // not keep the model alive.
        resultset.addPropertyChangeListener( WeakListeners.propertyChange( rsListener, resultset ) );
    }

    private void clearExprCache() {
        synchronized( initLock ) {
            if( cache != null ) {
                for( QueryTableUISupport.FieldInfo col : cache ) {
                    col.clearExpr();
                }
            }
            exprInitialized = false;
        }
    }

    /**
     * Works in two stages. A missing row list is rebuilt from the master fields, and that always
     * forces the expressions to be reloaded. Expressions are then read from the working query only
     * while exprInitialized is false.
     */
    private void init() {
        synchronized( initLock ) {
            if( cache == null ) {
                cache = new ArrayList<>();
                for( DFField field : masterTable.getFields() ) {
                    QueryTableUISupport.FieldInfo fieldInfo =
                        new QueryTableUISupport.FieldInfo( field );
                    cache.add( fieldInfo );
                }
                exprInitialized = false;
            }

            if( !exprInitialized ) {
                DFTermExpression query = resultset.getWorkingQuery();
                for( QueryTableUISupport.FieldInfo col : cache ) {
                    Object presentInQuery = CommonWidgetsUtils.findFieldInQuery( col.getField(), query );
                    DFTermExpression expr = null;
                    Object value;
                    // Example: a field found as a term expression keeps that expression. A
                    // structure field shows the expression itself, while any other field shows its
                    // text. Any other lookup result, such as null or a marker value, is shown as
                    // it is, with no expression.
                    if( presentInQuery instanceof DFTermExpression ) {
                        expr = (DFTermExpression) presentInQuery;
                        if( DFFields.isStructure( col.getField() ) ) {
                            value = expr;
                        } else {
                            value = CommonWidgetsUtils.computeExpressionAsText( expr );
                        }
                    } else {
                        value = presentInQuery;
                    }
                    col.setExpr( expr, value );
                    LOG.log( Level.FINER, "Initializing field {0} to value {1}", new Object[] { col
                        .getField()
                        .getName(), value } );
                }
                exprInitialized = true;
            }
        }
    }

    @Override
    public void clearCache() {
        synchronized( initLock ) {
            // A null cache makes the next getRowCount or getValueAt rebuild the rows from the
            // master table's current fields.
            cache = null;
        }
        cacheClearing = true;
        try {
            fireTableStructureChanged();
        } finally {
            cacheClearing = false;
        }
    }

    /**
     * Checks if the table model is going through a cache clear operation.
     */
    @Override
    public boolean isCacheClearing() {
        return cacheClearing;
    }

    @Override
    public int getRowCount() {
        init();
        return cache.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName( int column ) {
        init();
        return masterTable
            .getModel()
            .getColumnName( column );
    }

    @Override
    public boolean isCellEditable( int rowIndex, int columnIndex ) {
        checkColumnIndexAndInit( columnIndex );

        // Editing is refused when the field does not support it, or when the shown value is
        // MULTIPLE_QUERIES or UNBOUND.
        QueryTableUISupport.FieldInfo col = cache.get( rowIndex );
        if( !col.isEditSupported() ) {
            return false;
        }

        Object value = getValueAt( rowIndex, columnIndex );
        return !(value == SpecialWidgetValue.MULTIPLE_QUERIES || value == SpecialWidgetValue.UNBOUND);
    }

    private void checkColumnIndexAndInit( int columnIndex ) {
        // Any column index above 1 throws; column 0 and column 1 are the only valid ones.
        if( columnIndex > 1 ) {
            throw new IllegalArgumentException();
        }
        init();
    }

    @Override
    public Object getValueAt( int rowIndex, int columnIndex ) {
        checkColumnIndexAndInit( columnIndex );
        if( columnIndex == 0 ) {
            // Column 0 uses the same row and column of the master model, so its labels match the
            // master table.
            TableModel sheetModel = masterTable.getModel();
            return sheetModel.getValueAt( rowIndex, columnIndex );
        }
        return cache
            .get( rowIndex )
            .getValue();
    }

    @Override
    public void setValueAt( Object aValue, int rowIndex, int columnIndex ) {
        checkColumnIndexAndInit( columnIndex );
        QueryTableUISupport.FieldInfo fieldInfo = cache.get( rowIndex );
        // Structure fields have the value cast to MarvinStructure and written as a molecule. Every
        // other field goes through the text path.
        if( fieldInfo.getColTypeClass().equals( DFFieldStructureCapability.class ) ) {
            CommonWidgetsUtils.updateMoleculeInQuery(
                resultset,
                fieldInfo.getField(),
                (MarvinStructure) aValue );
        } else {
            evaluateAndSetValueAt( aValue, rowIndex, columnIndex, true );
        }
    }

    @Override
    public boolean evaluateValueAt( Object aValue, int rowIndex, int columnIndex ) {
        // nothing to validate if both values are null
        Object oldValue = getValueAt( rowIndex, columnIndex );
        if( oldValue == null && aValue == null ) {
            return false;
        }

        checkColumnIndexAndInit( columnIndex );
        return CommonWidgetsUtils.queryValidateFromTextWidget(
            resultset,
            cache
                .get( rowIndex )
                .getField(),
            (String) aValue );
    }

    @Override
    public boolean evaluateAndSetValueAt( Object aValue, int rowIndex, int columnIndex,
        boolean ignoreChanges ) {
        // check if the value is same
        Object oldValue = getValueAt( rowIndex, columnIndex );
        if( oldValue == null && aValue == null ) {
            return true;
        }
        // Example: an old value "5" and a new value "5" return true without touching the result
        // set. Otherwise the value is cast to String, so a non-String value would throw here.
        if( oldValue != null && aValue != null && oldValue.equals( aValue ) ) {
            return true;
        }
        checkColumnIndexAndInit( columnIndex );
        return CommonWidgetsUtils.queryUpdateRSFromTextWidget(
            resultset,
            cache
                .get( rowIndex )
                .getField(),
            (String) aValue,
            null,
            null );
    }

    /**
     * Called for each cell just before it is rendered, so getExpressionIfExists answers for that
     * row.
     */
    void setExpressionRow( int row ) {
        expressionRow = row;
    }

    /**
     * Callers pass the column, the same for every field: the field is the row set by
     * setExpressionRow.
     */
    @Override
    public DFTermExpression getExpressionIfExists( int rowIndex ) {
        init();
        // rowIndex is ignored. A stale expressionRow that is past the end of the rows, for example
        // after a rebuild with fewer fields, yields null instead of an exception.
        return expressionRow < cache.size() ? cache
            .get( expressionRow )
            .getExpression() : null;
    }

    @Override
    public DFField getField( int rowIndex, int columnIndex ) {
        init();
        return cache
            .get( rowIndex )
            .getField();
    }

    List<QueryTableUISupport.FieldInfo> getFieldInfos() {
        init();
        // A read-only view of the current list. After clearCache, init builds a new list, so an
        // earlier view keeps showing the old rows.
        return Collections.unmodifiableList( cache );
    }
}
