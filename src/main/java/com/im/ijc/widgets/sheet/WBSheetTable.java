/*
 * Shows a sheet as a single-column Swing table in which each row is one field of the table entity
 * mapping. Each cell is drawn by the renderer and edited by the editor registered for that row's
 * field in the WBSheetTableColumn. Row heights come from saved settings or from those renderers. A
 * separate row header table shows the field titles. Its width is handled by a
 * JTableRowHeaderResizer, and a shared popup listener serves both tables. Because the renderers
 * decide the row heights, applySettingsToTable and addNotify attach renderers first and then
 * recompute row heights.
 */
package com.im.ijc.widgets.sheet;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.core.api.actions.OpenFieldSelectorAction;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.core.api.renderers.RenderersBinding;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.ui.FieldSelectorPanel;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.widgets.common.SpecialWidgetValue;
import com.im.ijc.widgets.common.table.IJCTables;
import com.im.ijc.widgets.table.AbstractWBTable;
import com.im.ijc.widgets.table.TableEntityMapping;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.CellEditor;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * The UI component for the Sheet widget.
 */
public final class WBSheetTable extends AbstractWBTable<WBSheet, SheetTableModel> {

    private static final Logger LOG = Logger.getLogger(WBSheetTable.class.getName());

    /**
     * Lower bound for a renderer's layout height; updateRowHeightFromRenderers logs a smaller
     * height and does not apply it.
     */
    static final int MIN_ROW_HEIGHT = 10;

    /**
     * Set by the popup listener when the renderer under a cell popup can be cached; resetCache
     * clears it after use.
     */
    private IJCWidget.Cacheable cellCacheableRenderer = null;

    private final JTableRowHeaderResizer rowHeaderResizer;

    public WBSheetTable(TableEntityMapping etyMapping, WBSheet ijcWidget) {
        super(ijcWidget, SheetTableModel.create(etyMapping, ijcWidget), false);
        // The sheet has no column header; field titles are shown in the row header table instead.
        setTableHeader(null);
        setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);

        setColumnSelectionAllowed(true);
        setRowSelectionAllowed(true);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Popups can be shown for single cells, so both row and column selection are on and
        // several ranges may be selected.
        addMouseListener(new CellPopupListener(this));

        rowHeaderResizer = new JTableRowHeaderResizer(ijcWidget);
    }

    @Override
    protected void destroy() {
        super.destroy();
    }

    /**
     * Copies the visible rectangle's x into the cell rectangle, so only the vertical position
     * changes and the horizontal scroll stays as it is.
     */
    @Override
    public synchronized Rectangle ensureRowVisible(int rowIndex, boolean adjust) {
        Rectangle tableRect = getVisibleRect();
        Rectangle cellRect = getCellRect(rowIndex, 0, adjust);
        cellRect.x = tableRect.x;
        scrollRectToVisible(cellRect);
        return cellRect;
    }

    /**
     * Only the renderer captured by the last cell popup is reset, and the reference is then
     * dropped, so a second call does nothing until another popup captures a renderer.
     */
    @Override
    public void resetCache(boolean arcSatellitesOnly) {
        if (cellCacheableRenderer != null) {
            cellCacheableRenderer.resetCache(arcSatellitesOnly);
            cellCacheableRenderer = null;
        }
    }

    /**
     * The resizer is attached to the same scroller that holds the row header, and the header gets
     * its own popup listener; because that listener's attached table differs from this table, it
     * runs in header mode.
     */
    @Override
    protected Component createRowHeaderView(JScrollPane scroller) {
        JTable rowHeaderTable = WBSheet.createRowHeaderTable(this, getFields(), scroller);
        rowHeaderResizer.attach(scroller);
        rowHeaderTable.addMouseListener(new CellPopupListener(this, rowHeaderTable));
        return rowHeaderTable;
    }

    int getRowHeaderWidth() {
        return rowHeaderResizer.getRowHeaderWidth();
    }

    /**
     * Asks the user whether the edited value should be saved.
     * 
     * @param fieldTitle the field title shown in the question.
     * @return true if the user answered YES, false otherwise.
     */
    private boolean canSaveChangeQuesting(String fieldTitle) {
        // MSG_AskSaveChanges takes the field title as its argument.
        String msg = NbBundle.getMessage(WBSheetTable.class, "MSG_AskSaveChanges", fieldTitle);
        NotifyDescriptor desc = new NotifyDescriptor.Confirmation(msg, JOptionPane.YES_NO_OPTION);
        Object result = DialogDisplayer.getDefault().notify(desc);

        // Closing the dialog or answering NO both count as not saving.
        return result == NotifyDescriptor.YES_OPTION;
    }

    /**
     * Updates table from model selection change. If a cell is being edited, asks the user
     * whether to save the edited value and then cancels the editing.
     */
    void updateTableSelectionFromModel(final SelectionDescription from, SelectionDescription to) {
        // Deferred with invokeLater so that the editor and the dialog are handled on the event
        // dispatch thread after the current event has finished.
        Runnable task = new Runnable() {

            @Override
            public void run() {
                if (isEditing()) {
                    TableCellEditor cellEditor = getCellEditor();
                    if (cellEditor != null) {
                        SheetTableModel model = getModel();
                        int rowIndex = getEditingRow();
                        // Prefers the row's header title and falls back to the field name when the
                        // model has no title for the row.
                        String fieldTitle = model.getHeaderTitle(rowIndex);
                        if (fieldTitle == null) {
                            fieldTitle = model.getField(rowIndex).getName();
                        }
                        if (cellEditor instanceof SheetTableCellEditor) {    // There may be also some special cell editors (eg. for common widgets properties)
                            if (canSaveChangeQuesting(fieldTitle)) {
                                ((SheetTableCellEditor) cellEditor).detach();
                                try {
                                    if (cellEditor.stopCellEditing()) {
                                        Object value = cellEditor.getCellEditorValue();
                                        // The value is written with the old selection as context,
                                        // because the edit belonged to the record that was current
                                        // before the change.
                                        model.setValueAt(value, getEditingRow(), convertColumnIndexToModel(getEditingColumn()), true, from);
                                    }
                                } finally {
                                    ((SheetTableCellEditor) cellEditor).attach();
                                }
                            }
                        }
                        // Editing is always cancelled at the end: after a save, after the user
                        // declines, and for editors that are not sheet editors, which get no
                        // question at all.
                        cellEditor.cancelCellEditing();
                    }
                }
            }
        };
        SwingUtilities.invokeLater(task);
    }

    /**
     * Attaches renderer to field.
     * 
     * @param column the column the renderer is attached to.
     * @param renderer the renderer.
     * @param field the field.
     */
    private void attachRenderer(WBSheetTableColumn column, IJCWidgetTableCellRenderer renderer, DFField field) {
        // Binds the renderer to the field's entity using the master result set, the classifier and
        // the current row count, and only then stores it under the field's id in the column.
        SheetTableModel model = getModel();
        DFResultSet.VertexState vertexState = model.getMasterVertexState();
        RenderersRegistry.bindRenderer(renderer, field, field.getEntity(), vertexState.getResultSet(), findClassifier(),
                vertexState.getSize());
        column.setCellRendererForField(renderer, field.getId());
    }

    /**
     * Sets default editors and renderers for given field.
     */
    private void setEditorsAndRenderersForColumn(WBSheetTableColumn column, SheetTableModel model, DFField field) {
        // Takes the first renderer the registry offers for the field, or null if there is none, in
        // which case setCellRendererForField only logs a warning.
        IJCWidgetTableCellRenderer renderer = (IJCWidgetTableCellRenderer) Iterables.getFirst(
                RenderersRegistry.getDefault().findTableCellRenderers(field), null);
        attachRenderer(column, renderer, field);

        TableCellEditor editor = createTableCellEditorForField(field, model.getMasterVertexState());
        column.setCellEditorForField(editor, field.getId());
    }

    /**
     * Passes the widget's current vertex size to every renderer registered in the value column.
     */
    void updateCFEnabled() {
        WBSheetTableColumn valueColumn = getValueColumn();
        valueColumn.updateCFEnabled(getWidget().getVertexState().getSize());
    }

    @Override
    public void createDefaultColumnsFromModel() {
        // Without a model there are no fields, so any existing columns are left in place.
        final SheetTableModel model = getModel();
        if (model == null) {
            return;
        }

        // Remove any current columns
        TableColumnModel colModel = getColumnModel();
        while (colModel.getColumnCount() > 0) {
            colModel.removeColumn(colModel.getColumn(0));
        }

        List<? extends DFField> fields = getFields();
        // A single column for all fields, reading the model's value column; with queryMode false
        // this is not the query-mode variant.
        final WBSheetTableColumn sheetColumn = WBSheetTableColumn.create(fields, SheetTableModel.VALUE_COLUMN_IDX, false);
        sheetColumn.setCellRenderer(new TableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {

                // Special values are drawn as a plain label with the table's colours, and the
                // per-field renderer is not used.
                if (value instanceof SpecialWidgetValue) {
                    SpecialWidgetValue specialValue = (SpecialWidgetValue) value;
                    JLabel rendererComp = new JLabel(specialValue.getDisplayName());
                    rendererComp.setBackground(table.getBackground());
                    rendererComp.setForeground(table.getForeground());
                    return rendererComp;
                }

                // Chooses the renderer for the field shown in this row, so every row can use a
                // different renderer within the one column.
                DFField renderedField = model.getField(row);
                TableCellRenderer renderer = sheetColumn.getCellRendererForField(renderedField.getId());
                if (renderer != null) {
                    return prepareRenderer(renderer).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                } else {
                    // A field with no registered renderer is shown by the table's default renderer.
                    return table.getDefaultRenderer(Object.class).getTableCellRendererComponent(table, value, isSelected,
                            hasFocus, row, column);
                }
            }

            // Classifier renderers that need other fields get the current row data before each
            // paint.
            private TableCellRenderer prepareRenderer(TableCellRenderer renderer) {
                if (renderer instanceof RenderersBinding.Classifier) {
                    RenderersBinding.Classifier classifier = (RenderersBinding.Classifier) renderer;
                    List<? extends DFField> requiredFields = classifier.getFieldsRequiredForCF();
                    if (!requiredFields.isEmpty()) {
                        classifier.setCFFieldsValues(getModel().getRowData());
                    }
                }

                return renderer;
            }
        });

        // Registers a renderer and an editor for each field before the column is added to the
        // table.
        for (DFField field : fields) {
            setEditorsAndRenderersForColumn(sheetColumn, model, field);
        }

        addColumn(sheetColumn);
    }

    /**
     * Searches each vertex of the entity mapping in order and returns the first field with the
     * given id, or null if no vertex has it.
     */
    private DFField toField(final String fieldId) {
        return Iterables.find(Iterables.transform(getTableEntityMapping().getVertices(), new Function<DFDataTree.Vertex, DFField>() {

            @Override
            public DFField apply(DFDataTree.Vertex vertex) {
                return (DFField) vertex.getEntity().getFields().findItemById(fieldId);
            }
        }), Predicates.notNull(), null);
    }

    /**
     * Attaches saved renderers only for rows whose renderer is set and whose field id still
     * resolves; other rows keep their default renderer.
     */
    void applySettingsToTable(WBSheetSettings sheetSettings) {
        final WBSheetTableColumn valueColumn = getValueColumn();
        for (WBSheetRowSettings rowSettings : sheetSettings.getRows()) {
            DFField field = toField(rowSettings.getFieldId());
            if (rowSettings.getRenderer() != null && field != null) {
                attachRenderer(valueColumn, rowSettings.getRenderer(), field);
            }
        }
        setWidgetBorder(sheetSettings.getBorder());
        // Row heights are recomputed after the renderers and row header width change, because they
        // depend on the renderers.
        rowHeaderResizer.setRowHeaderWidth(sheetSettings.getRowHeaderWidth());
        updateRowHeightFromRenderers();

        getWidget().updateBorders();
        notifySettingsApplied();
        resizeAndRepaint();
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // This only runs once the table sits inside a scroll pane.
        JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        if (scrollPane != null) {
            // Fills the empty upper-left corner between the row header and the missing column
            // header.
            scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, new JLabel());

            // Recomputes row heights on every viewport change, for example when the view is
            // resized or scrolled.
            scrollPane.getViewport().addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    updateRowHeightFromRenderers();
                }
            });
        }
        updateRowHeightFromRenderers();
    }

    /**
     * For each row with a registered renderer, the saved height wins. Without one, a layout height
     * of -1 means the default height times the renderer's vertical weight (16 × 3 = 48). A layout
     * height below 10 is logged and the row keeps its current height, and any other value is used
     * as is. Rows without a renderer are not touched.
     */
    @Override
    protected void updateRowHeightFromRenderers() {
        SheetTableModel model = getModel();
        int rowCount = model.getRowCount();
        if (rowCount == 0) {
            return;
        }

        WBSheetTableColumn column = getValueColumn();
        if (column != null && column.getCellRenderer() != null) {
            for (int row = 0; row < rowCount; row++) {
                DFField field = model.getField(row);
                IJCWidgetTableCellRenderer renderer = column.getCellRendererForField(field.getId());
                if (renderer != null) {
                    Integer customHeight = model.getHeightForRow(row);
                    if (customHeight != null) {
                        setRowHeight(row, customHeight);
                    } else {
                        int layoutHeight = renderer.getLayoutHeight();
                        if (layoutHeight == -1) {
                            setRowHeight(row, rowHeight * renderer.getVerticalWeight());
                        } else if (layoutHeight < MIN_ROW_HEIGHT) {
                            LOG.log(Level.WARNING, "Too small height from sheet renderer {0} for field {1}", new Object[]{renderer, field});
                        } else {
                            setRowHeight(row, layoutHeight);
                        }
                    }
                }
            }

            // When row height is not automatic, a rowHeight property change is fired with 0 as the
            // old value.
            if (!isAutoRowHeight()){
                firePropertyChange("rowHeight", 0, rowHeight);
            }
        } else {
            LOG.log(Level.WARNING, "no renderer for sheet widget");
        }
    }

    @Override
    public DFField getField(int rowIndex) {
        // Only the row index is range-checked (column 0); out of range gives null.
        return checkRange(rowIndex, 0) ? getFields().get(rowIndex) : null;
    }

    @Override
    public List<? extends DFField> getFields() {
        return (List<? extends DFField>) ((SheetTableModel) getModel()).getFields();
    }

    @Override
    public Collection<? extends DFField> getSelectedFields() {
        // A LinkedHashSet keeps the selection order and drops duplicate fields.
        Set<DFField> result = new LinkedHashSet<DFField>();
        int[] selectedRows = getSelectedRows();
        for (int i : selectedRows) {
            result.add(getField(i));
        }

        return result;
    }

    @Override
    public DFField getFieldAtPoint(Point point) {
        if (point == null) {
            return null;
        } else {
            // A point outside every row gives a row index that getField rejects, so the result is
            // null.
            int row = rowAtPoint(point);
            return getField(row);
        }
    }

    /**
     * Assumes that column 0 is the WBSheetTableColumn created in createDefaultColumnsFromModel.
     */
    WBSheetTableColumn getValueColumn() {
        return (WBSheetTableColumn) getColumnModel().getColumn(0);
    }

    @Override
    protected TableCellEditor getIjcTableCellEditor(int rowIndex, int columnIndex) {
        // Always asks column 0, the only column, whatever columnIndex was passed.
        TableCellEditor tce = getCellEditor(rowIndex, 0);
        if (tce instanceof SheetTableCellEditor) {
            // Unwrap the sheet editor to the editor of the current field
            return ((SheetTableCellEditor) tce).getCurrentEditor();
        }
        return tce;
    }

    /**
     * Mouse listener showing the cell or header popup menu on an attached table.
     */
    private static class CellPopupListener extends MouseAdapter {

        /**
         * Gives access to the sheet's model, selection and value column even when the popup is
         * opened on the row header.
         */
        private final WBSheetTable masterTable;

        private final JTable attachedTable;

        /**
         * True only for the row header table, which gets the header popup menu in place of the
         * cell popup menu.
         */
        private final boolean isHeader;

        private CellPopupListener(WBSheetTable masterTable) {
            this(masterTable, masterTable);
        }

        /**
         * @param masterTable A master table that owns the popup menu, it is used to get
         *            access to the sheet table model.
         * @param attachedTable The attached table where the popup should be shown. Usually
         *            the row header table (that has the same model as masterTable).
         */
        private CellPopupListener(WBSheetTable masterTable, JTable attachedTable) {
            this.masterTable = masterTable;
            this.attachedTable = attachedTable;
            isHeader = masterTable != attachedTable;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        /**
         * Called on both press and release, because which of them counts as a popup trigger
         * depends on the platform.
         */
        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger() && masterTable.isEnabled()) {
                Point p = new Point(e.getX(), e.getY());
                int col = attachedTable.columnAtPoint(p);
                int row = attachedTable.rowAtPoint(p);

                // A right-click outside the current selection first selects just the clicked cell,
                // so the menu acts on that cell.
                if (!masterTable.isRowSelected(row) || !masterTable.isColumnSelected(col)) {
                    masterTable.getSelectionModel().setSelectionInterval(row, row);
                    masterTable.getColumnModel().getSelectionModel().setSelectionInterval(col, col);
                }

                if ((row < 0) || (row >= masterTable.getRowCount())) {
                    return;
                }

                // Any edit in progress is dropped before the menu opens.
                CellEditor cellEditor = masterTable.getCellEditor();
                if (cellEditor != null) {
                    cellEditor.cancelCellEditing();
                }

                final JPopupMenu contextMenu;
                if (isHeader) {
                    contextMenu = IJCTables.createHeaderPopupMenu();
                } else {
                    SheetTableModel sheetModel = masterTable.getModel();

                    WBSheetTableColumn valueColumn = masterTable.getValueColumn();

                    TableCellRenderer renderer = valueColumn.getCellRendererForField(sheetModel.getField(row).getId());
                    contextMenu = IJCTables.createCellPopupMenu(renderer);

                    // Keeps the renderer so that resetCache can later clear its cache.
                    if (renderer instanceof IJCWidget.Cacheable) {
                        masterTable.cellCacheableRenderer = (IJCWidget.Cacheable) renderer;
                    }
                }

                // Inserts the row-manager entry before the last component of the menu.
                contextMenu.insert(createFieldSelectorAction(), contextMenu.getComponentCount() - 1);

                contextMenu.show(attachedTable, p.x, p.y);
            }
        }

        /**
         * Builds the row manager from the widget's field selector panel and a function that turns
         * field lists into nodes.
         */
        private Action createFieldSelectorAction() {
            WBSheet widget = masterTable.getWidget();
            FieldSelectorPanel fieldSelector = widget.createFieldSelectorPanel();
            Function<List<? extends DFField>, Node> fieldsToNodeFunction = widget.createFieldsToNodesFunction(false, true);

            return new OpenFieldSelectorAction(NbBundle.getMessage(WBSheetTable.class, "NAME_RowManager"), fieldSelector,
                    fieldsToNodeFunction);
        }
    }

    @Override
    public boolean print() throws PrinterException {
        // Table and header backgrounds are white only while printing; the finally block restores
        // them even if printing fails.
        // The sheet removes its header in the constructor, so there may be none.
        JTableHeader header = getTableHeader();
        Color savedBackground = getBackground();
        Color savedHeaderBackground = header != null ? header.getBackground() : null;
        try {
            // ignore background and set white
            setBackground(Color.WHITE);
            if (header != null) {
                header.setBackground(Color.WHITE);
            }
            return super.print();
        } finally {
            setBackground(savedBackground);
            if (header != null) {
                header.setBackground(savedHeaderBackground);
            }
        }
    }
}
