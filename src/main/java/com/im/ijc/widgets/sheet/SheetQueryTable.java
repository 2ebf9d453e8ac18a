/*
 * A headerless table shown beside the master sheet table for entering query conditions, with one
 * row for each field of that master table. Its model is a SheetQueryTableModel built over the
 * master table and the result set. createDefaultColumnsFromModel installs one column whose editors
 * and renderers are chosen per field from the model's field infos. prepareRenderer tells the model
 * which row is being painted, so expression renderers get that row's field. A popup trigger on an
 * editable value cell of a queryable field opens an operator menu whose action then starts editing
 * that cell.
 */
package com.im.ijc.widgets.sheet;

import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.table.ResizableTableImpl;
import com.im.ijc.widgets.table.querymode.ExpressionRenderer;
import com.im.ijc.widgets.table.querymode.QueryTableExt;
import com.im.ijc.widgets.table.querymode.QueryTableUISupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.CellEditor;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

final class SheetQueryTable extends ResizableTableImpl<WBSheet> implements QueryTableExt {
    private final DFResultSet resultSet;
    private final WBSheetTable masterTable;
    private final JTableRowHeaderResizer rowHeaderResizer;

    SheetQueryTable( DFResultSet resultSet, WBSheet widget, WBSheetTable masterTable ) {
        super( widget );
        this.resultSet = resultSet;
        this.masterTable = masterTable;

        // The model is installed before the renderers and the popup listener are set up, so it is
        // in place before any of them run.
        setModel( new SheetQueryTableModel( masterTable, resultSet ) );
        setTableHeader( null );
        setColumnSelectionAllowed( true );
        getColumnModel()
            .getSelectionModel()
            .setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Rows and columns are both limited to single selection, so at most one cell is selected.
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        for( Class<?> c : QueryTableUISupport.getQueriableTypes() ) {
            setDefaultRenderer( c, QueryTableUISupport.createRenderer( c ) );
            setDefaultEditor( c, QueryTableUISupport.createEditor( c ) );
        }
        // Set after the loop, so ExpressionRenderer replaces any Object renderer the loop
        // installed.
        setDefaultRenderer( Object.class, new ExpressionRenderer() );
        Color c = UIUtilities.mixColors( getSelectionBackground(), getBackground(), .81f );
        setSelectionBackground( c );
        setSelectionForeground( getForeground() );

        setGridColor( Color.DARK_GRAY );
        addMouseListener( new CellPopupListener() );
        setAutoResizeMode( masterTable.getAutoResizeMode() );

        rowHeaderResizer = new JTableRowHeaderResizer( widget );
    }

    /**
     * Hooks the row header resizer onto the scroll pane and applies the width saved in the widget
     * settings.
     */
    void attach( JScrollPane pane ) {
        rowHeaderResizer.attach( pane );

        WBSheetSettings s = getWidget().getWidgetSettings();
        rowHeaderResizer.setRowHeaderWidth( s.getRowHeaderWidth() );
    }

    @Override
    public SheetQueryTableModel getModel() {
        TableModel model = super.getModel();
        // Returns null while the table still holds a DefaultTableModel, and
        // createDefaultColumnsFromModel treats that as "no columns yet". Any other model that is
        // not a SheetQueryTableModel makes the cast throw.
        return model instanceof DefaultTableModel ? null : (SheetQueryTableModel) model;
    }

    @Override
    public void createDefaultColumnsFromModel() {
        SheetQueryTableModel m = getModel();
        if( m == null ) {
            return;
        }

        TableColumnModel colModel = getColumnModel();
        // Removes every existing column first, so repeated structure changes do not stack extra
        // columns.
        while( colModel.getColumnCount() > 0 ) {
            colModel.removeColumn( colModel.getColumn( 0 ) );
        }

        // Builds one column over all master fields. Editors and renderers are registered by field
        // id, so each row is edited and drawn according to its own field's type class.
        // ExpressionRenderer covers fields that have no registered renderer.
        WBSheetTableColumn sheetColumn = WBSheetTableColumn.create(
            masterTable.getFields(), 1, true );
        sheetColumn.setCellRenderer( new ExpressionRenderer() );

        for( QueryTableUISupport.FieldInfo fieldInfo : m.getFieldInfos() ) {
            sheetColumn.setCellEditorForField( QueryTableUISupport.createEditor( fieldInfo.getColTypeClass() ),
                fieldInfo
                    .getField()
                    .getId() );

            sheetColumn.setCellRendererForField( QueryTableUISupport.createRenderer(
                fieldInfo.getColTypeClass() ),
                fieldInfo
                    .getField()
                    .getId() );
        }

        addColumn( sheetColumn );
    }

    /**
     * The query renderers ask the model for the expression by column only, but here each row is a
     * field: the model answers for the row being rendered.
     */
    @Override
    public Component prepareRenderer( TableCellRenderer renderer, int row, int column ) {
        getModel().setExpressionRow( row );
        return super.prepareRenderer( renderer, row, column );
    }

    @Override
    public WBSheetTable getTable() {
        return masterTable;
    }

    @Override
    public void tableChanged( TableModelEvent e ) {
        super.tableChanged( e );
        // After every model change, row heights are recomputed against the master table.
        WBSheet.updateRowHeigths( masterTable, this );
    }

    @Override
    public DFResultSet getResultSet() {
        return resultSet;
    }

    @Override
    public void tryToExecuteQuery() {
        CommonWidgetsUtils.executeQuery( getWidget().getView() );
    }

    void applySettingsToTable( WBSheetSettings wBSheetSettings ) {
        // Clearing the cache makes the model rebuild its rows from the master table's current
        // fields on the next read.
        getModel().clearCache();
        rowHeaderResizer.setRowHeaderWidth( wBSheetSettings.getRowHeaderWidth() );
    }

    /**
     * Records the cell under a popup trigger. The same object is handed to the operator menu as a
     * Runnable, and run() later edits the cell it recorded. Both press and release are checked
     * because platforms differ on which one reports the popup trigger.
     */
    class CellPopupListener extends MouseAdapter implements Runnable {
        private int col;
        private int row;

        @Override
        public void mousePressed( MouseEvent e ) {
            maybeShowPopup( e );
        }

        @Override
        public void mouseReleased( MouseEvent e ) {
            maybeShowPopup( e );
        }

        private void maybeShowPopup( MouseEvent e ) {
            // -1 marks "no cell", which run() checks before editing.
            col = -1;
            row = -1;

            if( !e.isPopupTrigger() ) {
                return;
            }

            Point p = new Point( e.getX(), e.getY() );
            col = columnAtPoint( p );
            row = rowAtPoint( p );
            if( row < 0 || col < 0 || !isCellEditable( row, col ) ) {
                return;
            }

            DFField field = masterTable.getField( row );
            // Only model column 1 gets the menu. An edit in progress is cancelled first, so it is
            // discarded before the menu opens.
            if( convertColumnIndexToModel( col ) == 1 ) {
                if( !field.isQueryable() ) {
                    return;
                }
                CellEditor ce = getCellEditor();
                if( ce != null ) {
                    ce.cancelCellEditing();
                }
                JPopupMenu contextMenu =
                    CommonWidgetsUtils.createOperatorPopupMenu( getResultSet(), field, this );
                contextMenu.show( SheetQueryTable.this, p.x, p.y );
            }
        }

        @Override
        public void run() {
            // Does nothing if the last mouse event did not record a cell.
            if( col == -1 || row == -1 ) {
                return;
            }

            DFField field = masterTable.getField( row );

            // structure fields are not put into editing here
            if( !DFFields.isStructure( field ) ) {
                editCellAt( row, col );
            }
        }
    }
}
