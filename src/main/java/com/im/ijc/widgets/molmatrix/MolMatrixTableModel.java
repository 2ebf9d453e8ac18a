/*
 * Lays the foreground rows of the master vertex state out as a grid of columnCount cells per table
 * row, where cell (row, col) is record row*columnCount+col. Cell values come from a bounded cache
 * keyed by record id. A cache miss records the id in missingIDToRow and asks the widget for data.
 * updateData later fills the cache off the EDT and repaints the affected rows on the EDT. An
 * entity data listener drops cached rows when the provider reports updates. Edits are stored
 * through StoreHelper, and the cache is refreshed only after the store succeeds.
 */
package com.im.ijc.widgets.molmatrix;

import com.chemaxon.ijc.commons.datarequest.api.ImmutableRelationalData;
import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.form.api.DatasetType;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.widgets.common.StoreHelper;
import com.im.ijc.widgets.common.table.AbstractIJCTableModel;
import com.im.ijc.widgets.table.WBTableData;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class MolMatrixTableModel extends AbstractIJCTableModel {
    
    private int columnCount;
    private final MolMatrixTable table;
    /**
     * Row cache keyed by master id; it starts at 1000 rows and is resized from the visible area by
     * updateTableDataSize.
     */
    private final WBTableData tableData = new WBTableData(1000);
    /**
     * rowsUpdated acts only while the listener is the instance in this field, so nulling it in
     * cleanUp silences it.
     */
    private EntityDataListener edpListener;
    private final Set<Integer> currentSelection;
    /**
     * Ids whose data was requested but not yet cached, each mapped to the table row that asked. It
     * is concurrent because cells add to it on the EDT while updateData drains it elsewhere.
     */
    private ConcurrentMap<Comparable<?>, Integer> missingIDToRow = Maps.newConcurrentMap();

    public MolMatrixTableModel(int columnCount, MolMatrixTable table) {
        super(table);
        this.columnCount = columnCount;
        this.table = table;
        currentSelection = Sets.newHashSet();
        init();
    }
    
    public MolMatrixWidget getWidget() {
        return table.getWidget();
    }

    @Override
    protected DFResultSet.VertexState getMasterVertexState() {
        return getWidget().getVertexState();
    }

    @Override
    protected DatasetType getForegroundDatasetType() {
        return getWidget().getWidgetSettings().getForegroundDatasetType();
    }

    /**
     * With no master vertex state, no listener is registered and edpListener stays null.
     */
    private void init() {
        DFResultSet.VertexState vs = getMasterVertexState();
        if (vs != null) {
            edpListener = new EntityDataListener();
            DFEntityDataProvider edp = DFEntityDataProviders.find(vs);
            edp.addDFEntityDataListener(DIFUtilities.weakEntityDataListener(edpListener, edp));
        }
    }
    
    void updateTableDataSize(Dimension dimensions) {
        if (dimensions.height > 0 && dimensions.width > 0) {
            // The cache holds twice the visible cell count: height 5 and width 4 give 40 rows. A
            // zero or negative dimension leaves the size as it was.
            tableData.setMaxSize(2 * dimensions.height * dimensions.width);
        }
    }

    @Override
    public int getRowCount() {
        // Ceiling division: 10 records in 4 columns give 2 full rows plus 1 partial row, so 3.
        int allRows = getForegroundRowCount();
        int tableRows = allRows/columnCount;
        if (allRows%columnCount > 0) {
            tableRows++;
        }
        return tableRows;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }
    
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        // A structure change rebuilds the columns, so the renderers have to be applied again
        // afterwards.
        fireTableStructureChanged();
        table.updateRenderers();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return getValue(rowIndex, columnIndex, getWidget().getStructureField().getId(), true);
    }

    /**
     * Maps the cell to a flat index and then to a position in the master vertex state. Cells past
     * the last record, such as the empty tail of a partial row, return null. With useVdp false
     * only the cache is read and no fetch is triggered.
     */
    Object getValue(int rowIndex, int columnIndex, String fieldId, boolean useVdp) {
        int relativeIndex = getIndex(rowIndex, columnIndex);
        Optional<Integer> masterVSIndex =  getIndexWithinMasterVertexState(relativeIndex);
        DFResultSet.VertexState masterVS = getMasterVertexState();
        if (masterVSIndex.isPresent() && masterVSIndex.get() < masterVS.getSize()) {
            Comparable<?> masterID = Preconditions.checkNotNull(getMasterVertexState().getIdAt(masterVSIndex.get()));
            RelationalData.Row rowData = tableData.getRow(masterID);
            // putIfAbsent returns null only on the first miss for an id, so repeated paints of the
            // same empty cell send one request until updateData removes the id.
            if (useVdp && rowData == null && missingIDToRow.putIfAbsent(masterID, rowIndex) == null) {
                // Data is not present, ask the vdp
                submitNewDataNeededInEDT(getWidget());
            }
            return rowData == null ? null : rowData.value(fieldId);
        }
        return null;
    }

    /**
     * Synchronized, and must run off the EDT. Only ids still pending in missingIDToRow are taken
     * from data; any other rows in it are ignored.
     */
    synchronized void updateData(RelationalData data) {
        UIUtilities.checkNotEDT();

        Integer minIndex = null, maxIndex = null;
        for (Iterator<Map.Entry<Comparable<?>, Integer>> it = missingIDToRow.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Comparable<?>, Integer> entry = it.next();
            Comparable<? extends Object> id = entry.getKey();
            RelationalData.Row row = data.row(id);
            if (row != null) {
                Preconditions.checkState(row.numberOfFields() > 0, "row.numberOfFields() > 0");
                Integer index = entry.getValue();
                // Tracks the span of table rows to repaint, so ids that asked from rows 2 and 7
                // produce one update for rows 2 through 7.
                minIndex = minIndex == null || minIndex > index ? index : minIndex;
                maxIndex = maxIndex == null || maxIndex < index ? index : maxIndex;
                it.remove();

                tableData.update(id, row);
            }
        }

        // If nothing matched, both bounds stay null and the posted runnable fires nothing.
        fireTableRowsUpdatedEDT(minIndex, maxIndex);
    }

    private void fireTableRowsUpdatedEDT(final Integer minIndex, final Integer maxIndex) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (minIndex != null && maxIndex != null) {
                    fireTableRowsUpdated(minIndex, maxIndex);
                }
            }
        });
    }

    @Override
    public void setValueAt(Object newValue, int rowIndex, int columnIndex) {
        int relativeIndex = getIndex(rowIndex, columnIndex);
        Optional<Integer> vsIndex =  getIndexWithinMasterVertexState(relativeIndex);
        // The old value is read from the cache only, so editing never triggers a fetch; an
        // unchanged value skips the store.
        if (vsIndex.isPresent() && vsIndex.get() < getMasterVertexState().getSize()) {
            final DFField field = getWidget().getStructureField();
            Object oldValue = getValue(rowIndex, columnIndex, field.getId(), false);
            if (!Objects.equal(oldValue, newValue)) {
                final Comparable<?> rowId = getMasterVertexState().getIdAt(vsIndex.get());
                new StoreHelper(field, newValue, rowId, getWidget().getView().getUndoManager()) {
                    @Override
                    protected void storingSucceedInRequestProcessor() {
                        // The cache is updated only after the store succeeds, with the structure
                        // merged into the cached row. A row the store's data event dropped is left
                        // to the reload: the structure alone would show no extra fields.
                        if (MolMatrixTableModel.this.tableData.hasRow(rowId)) {
                            MolMatrixTableModel.this.tableData.update(rowId, ImmutableRelationalData.ImmutableRow.of(rowId, field.getId(), newValue));
                        }
                    }
                }.start();
            }
            // Runs after every edit inside the record range, whether or not a store was started.
            getWidget().handleAfterEdit();
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        DFEntityDataProvider edp = DFEntityDataProviders.find(getMasterVertexState());
        // A locked data provider or result set makes every cell read-only.
        if (DIFUtilities.getLockable(edp).isLocked() ||
            DIFUtilities.getLockable(getMasterVertexState().getResultSet()).isLocked()) {
            return false;
        }
        
        
        DFField.Required required = getWidget().getStructureField().getRequired();
        // A field whose required mode is AUTO cannot be edited, and neither can cells past the
        // last foreground record.
        return !required.equals(DFField.Required.AUTO) &&
                getIndex(rowIndex, columnIndex) < getForegroundRowCount();
    }

    int getIndex(int row, int col) {
        return row * getColumnCount() + col;
    }

    void updateTableData(List<? extends Comparable<?>> updatedIds) {
        DFResultSet.VertexState vs = getMasterVertexState();
        if (vs != null) {
            // A null id list means everything changed, so the whole cache is dropped and the table
            // refreshed.
            if (updatedIds == null) {
                tableData.clear();
                fireTableDataChanged();
            } else {
                // Sentinels, so the first found position sets both bounds.
                int minIndex = Integer.MAX_VALUE, maxIndex = -1;

                List<? extends Comparable<?>> allIds = vs.getIds();
                for (Comparable<?> id : updatedIds) {
                     // Positions in the whole vertex state are divided by columnCount to give
                     // table rows: position 9 with 4 columns is row 2.
                     int index = allIds.indexOf(id);
                     if (index != -1) {
                        minIndex = Math.min(minIndex, index);
                        maxIndex = Math.max(maxIndex, index);
                     }
                }

                // Dropping these rows makes the next paint miss, which requests fresh data.
                tableData.clearRows(ImmutableSet.copyOf(updatedIds));
                fireTableRowsUpdatedEDT(minIndex/getColumnCount(), maxIndex/getColumnCount());
            }
        }
    }

    @Override
    public void tableDataIdsUpdated() {
        table.updateCFEnabled();
        table.repaint();
    }

    @Override
    public void tableDataSelectionUpdated() {
    }

    public void addCurrentSelection(int index) {
        currentSelection.add(index);
    }

    public void removeCurrentSelection(int index) {
        currentSelection.remove(index);
    }

    void fireSelectionChanged(SelectionDescription newSelection) {
        // Repaints both the new selection and the cells tracked before, so old highlights are
        // cleared. Index 6 with 4 columns maps to cell (1, 2).
        Set<Integer> indexes = Sets.newHashSet(newSelection);
        indexes.addAll(currentSelection);
        currentSelection.clear();
        for (Integer index : indexes) {
            fireTableCellUpdated(index/getColumnCount(), index%getColumnCount());
        }
    }

    void cleanUp() {
        edpListener = null;
    }

    List<? extends Comparable<?>> getMissingIDs() {
        // A snapshot, so callers can iterate it while updateData removes entries.
        return ImmutableList.copyOf(missingIDToRow.keySet());
    }

    private class EntityDataListener implements DFEntityDataListener {

        @Override
        public void rowsAdded(DFEntityDataEvent evt) {
        }

        @Override
        public void rowsDeleted(DFEntityDataEvent evt) {
        }

        @Override
        public void rowsUpdated(DFEntityDataEvent evt) {
            if (this == edpListener) {
                updateTableData(evt.getIds());
            }
        }
    }
}
