/*
 * Column model for a WBTable that accepts only WBTableColumn instances. Besides the superclass
 * state, it keeps its own ordered list, allColumns, which addColumn, removeColumn and moveColumn
 * update before delegating to the superclass. Field lookups, the field list and toString all
 * iterate a copy of that list. applySettingsToColumns copies saved column settings onto the
 * matching columns and reorders them to the settings order. getColumnIndexAtX maps a mouse x
 * coordinate to a column index, using the real width for fixed columns.
 */
package com.im.ijc.widgets.table;

import com.google.common.base.Preconditions;
import com.im.commons.Pair;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.widgets.table.settings.WBTableColumnSettings;
import com.im.ijc.widgets.table.settings.WBTableSettings;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.openide.util.NbBundle;

public class WBTableColumnModel extends SafeTableColumnModel {
    
    /**
     * The owning table supplies the header repaint, the master row count and the header component
     * that getColumnIndexAtX checks against.
     */
    private final WBTable table;
    
    /**
     * Every user added column is stored here.
     */
    private final List<WBTableColumn> allColumns;
    

    public WBTableColumnModel(WBTable table) {
        this.table = table;
        allColumns = new ArrayList<WBTableColumn>();
    }

    
    @Override
    public void addColumn(TableColumn column) {
        // A column of any other type throws IllegalArgumentException with a localized message
        // before either list changes, so the two stay in step.
        Preconditions.checkArgument(column instanceof WBTableColumn, getMessage("EXC_colTypeNotSupp"));
        allColumns.add((WBTableColumn) column);
        super.addColumn(column);
    }

    
    @Override
    public void removeColumn(TableColumn column) {
        Preconditions.checkArgument(column instanceof WBTableColumn, getMessage("EXC_colTypeNotSupp"));
        // List.remove(Object) drops the first equal entry and does nothing if the column is
        // absent.
        allColumns.remove(column);
        super.removeColumn(column);
    }


    @Override
    public void moveColumn(int columnIndex, int newIndex) {
        // Example: for columns [A,B,C], moveColumn(0,2) removes A to give [B,C] and then inserts
        // it at 2 to give [B,C,A], matching the superclass move.
        final WBTableColumn col = allColumns.remove(columnIndex);
        allColumns.add(newIndex, col);
        super.moveColumn(columnIndex, newIndex);
    }


    /**
     * Returns a new list of all user added columns.
     * @return List<WBTableColumn>
     */
    public List<WBTableColumn> getAllColumns() {
        // Returning a copy lets callers, including the loops in this class, iterate without being
        // affected by later changes to the model.
        return new ArrayList<WBTableColumn>(allColumns);
    }

    
    public List<DFField> getFields() {
        List<DFField> result = new ArrayList<DFField>();
        for (WBTableColumn col : getAllColumns()) {
            result.add(col.getField());
        }
        return result;
    }
    
    
    /**
     * A linear scan that returns the first column whose field id equals fieldId, or null when none
     * matches.
     */
    WBTableColumn findColumnForFieldId(String fieldId) {
        for (WBTableColumn col : getAllColumns()) {
            if (col.getField().getId().equals(fieldId)) {
                return col;
            }
        }
        return null;
    }
    
    
    void repaintTableHeader() {
        getTable().repaintTableHeader();
    }
    
    
    WBTable getTable() {
        return table;
    }

    
    /**
     * Example: for columns [A,B,C] and settings [C,A], C is found at 2 and moved to 0, giving
     * [C,A,B]; then A is found at 1, which equals newIndex, so it stays. Columns with no settings
     * end up after the configured ones.
     */
    void applySettingsToColumns(final WBTableSettings tSet) {
        final List<WBTableColumnSettings> tSetColumns = tSet.getColumns();
        // With no saved column settings, neither the column properties nor their order change.
        if (tSetColumns.isEmpty()) {
            return;
        }
        
        // The master row count is passed to RenderersRegistry.updateUseCF for each renderer before
        // that renderer is installed on its column.
        final int rowCount = getTable().getModel().getMasterVertexState().getSize();
        int newIndex = 0;
        for (WBTableColumnSettings colSettings : tSetColumns) {
            // The index is looked up again on each pass because earlier moves shift column
            // positions; settings whose field has no column are skipped and do not advance
            // newIndex.
            final Pair<WBTableColumn, Integer> columnAndIndex = getColumnWithIndex(colSettings.getField().getFieldId());
            if (columnAndIndex == null) {
                continue;
            }
            final WBTableColumn column = columnAndIndex.first;
            column.setColumnWidth(colSettings.getColumnWidth());
            final TableCellRenderer renderer = colSettings.getRenderer();
            RenderersRegistry.updateUseCF(renderer, rowCount);
            column.setCellRenderer(renderer);
            column.setHeaderAlignment(colSettings.getHeaderAlignment());
            column.setHeaderBackgroundColor(colSettings.getHeaderBackgroundColor());
            column.setHeaderFont(colSettings.getHeaderFont());
            column.setHeaderTitle(colSettings.getHeaderTitle());
            column.setToolTip(colSettings.getToolTip());
            
            final int oldIndex = columnAndIndex.second;
            if (oldIndex != newIndex) {
                moveColumn(oldIndex, newIndex);
            }
            
            newIndex++;
        }
    }
    
    
    /**
     * Returns the column with its position in allColumns, or null; the position is what moveColumn
     * expects.
     */
    private Pair<WBTableColumn, Integer> getColumnWithIndex(String fieldId) {
        final List<WBTableColumn> columns = getAllColumns();
        for (int index = 0; index < columns.size(); index++) {
            WBTableColumn column = columns.get(index);
            if (fieldId.equals(column.getField().getId())) {
                return Pair.of(column, index);
            }
        }
        return null;
    }
    
    
    /**
     * This method is better suited if mouseEvent may originate from table header.
     * @param mouseEvent
     * @return int
     */
    int getColumnIndexAtX(MouseEvent mouseEvent) {
        final int x = mouseEvent.getX();
        // Events from the header are resolved by the superclass lookup, since their x is already
        // in header coordinates.
        if (mouseEvent.getComponent() == getTable().getTableHeader()) {
            // X coordinate is already converted to table header space.
            return getColumnIndexAtX(x);
        }
        
        if (x < 0) {
            // horizontally out of table
            return -1;
        }
        
        // Column widths are summed from the left, with fixed columns counted by getRealWidth.
        // Example: with widths 50 and 80, x=50 gives 0, x=51 gives 1, and x=500 also gives 1.
        int columnsWidth = 0;
        final int columnCount = getColumnCount();
        for (int cIndex = 0; cIndex < columnCount; cIndex++) {
            final WBTableColumn wbColumn = (WBTableColumn) getColumn(cIndex);
            
            final int columnWidth = wbColumn.isFixed() ? wbColumn.getRealWidth() : wbColumn.getWidth();
            columnsWidth += columnWidth;
            if (columnsWidth >= x) {
                return cIndex;
            }
        }
        
        // An x past all columns maps to the last column; with no columns this is -1.
        return columnCount - 1;
    }
    
    
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder("WBTableColumnModel:\n");
        for (WBTableColumn col : getAllColumns()) {
            buf.append(col.getField().getName());
            buf.append("\n");
        }
        return buf.toString();
    }

    
    /**
     * Looks up a localized message from this class's resource bundle.
     */
    private static String getMessage(String key, Object... params) {
        return NbBundle.getMessage(WBTableColumnModel.class, key, params);
    }

}
