/*
 * Holds the single value column of a sheet table, with one renderer and one editor for each field
 * id. The table fills both maps while it builds the column and reads the renderer for each row's
 * field when it paints. getCellEditor lazily wraps the same editor map in a SheetTableCellEditor.
 * The model column index is fixed when the column is built, and index 1 makes it editable.
 */
package com.im.ijc.widgets.sheet;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.core.api.renderers.RenderersRegistry;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.openide.util.NbBundle;

/**
 * A column that can be presented within a WBTable.
 */
final class WBSheetTableColumn extends TableColumn {

    private final List<? extends DFField> fields;

    private final boolean editable;

    private final boolean queryMode;

    static WBSheetTableColumn create(List<? extends DFField> fields, int columnIndex, boolean queryMode) {
        // Only model indexes 0 and 1 are accepted, and any other value throws
        // IllegalStateException.
        Preconditions.checkState(columnIndex == 0 || columnIndex == 1, "Called for invalid column index: " + columnIndex);

        return new WBSheetTableColumn(fields, columnIndex, queryMode);
    }

    private WBSheetTableColumn(List<? extends DFField> fields, int columnIndex, boolean queryMode) {
        // Width starts at 75, and the base renderer only shows a bundle label; real per-field
        // rendering is set by the table through setCellRenderer.
        super(columnIndex /* modelIndex */, 75 /* width */, new TableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                return new JLabel(NbBundle.getMessage(WBSheetTableColumn.class, "WBTableColumn.lbl.nullRenderer"));
            }
        }, null/* editor */);
        this.fields = fields;
        this.queryMode = queryMode;
        // Only the column with model index 1 is editable; index 0, as the sheet table uses it, is
        // read-only.
        editable = (columnIndex == 1);
    }

    @Override
    public TableCellEditor getCellEditor() {
        // Created on first use and then reused, and it is passed the same fieldEditors map
        // instance.
        if (cellEditor == null) {
            cellEditor = new SheetTableCellEditor(fields, queryMode, editable, fieldEditors);
        }
        return cellEditor;
    }

    private Map<String, IJCWidgetTableCellRenderer> fieldRenderers = Maps.newHashMap();
    private Map<String, TableCellEditor> fieldEditors = Maps.newHashMap();

    /**
     * A null renderer is logged and not stored, so a field without a renderer returns null from
     * getCellRendererForField.
     */
    void setCellRendererForField(IJCWidgetTableCellRenderer renderer, String fieldId) {
        if (renderer != null) {
            fieldRenderers.put(fieldId, renderer);
        } else {
            Logger.getLogger(WBSheetTableColumn.class.getName()).log(Level.WARNING, "null renderer assigned");
        }
    }

    IJCWidgetTableCellRenderer getCellRendererForField(String fieldId) {
        return fieldRenderers.get(fieldId);
    }

    void setCellEditorForField(TableCellEditor editor, String fieldId) {
        fieldEditors.put(fieldId, editor);
    }

    /**
     * Passes the same count to the registry for every registered renderer.
     */
    void updateCFEnabled(int count) {
        for (TableCellRenderer renderer : fieldRenderers.values()) {
            RenderersRegistry.updateUseCF(renderer, count);
        }
    }

}
