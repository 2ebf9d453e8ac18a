/*
 * Table model for the sheet widget that shows the bound fields as rows in three columns: the field
 * name or a configured title, the field's value for the first selected row of the master vertex,
 * and a sample label. Values live in a SheetData cache tied to the selected row id. getValueAt
 * clears the cache and asks for new data when the selection has moved, and updateData, run off the
 * EDT, refills it and schedules a repaint of the value column. Edits go through StoreHelper and
 * update the cache only after a successful store, while weakly registered data listeners drop the
 * cache when the cached row changes.
 */
package com.im.ijc.widgets.sheet;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.form.api.DatasetType;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.VertexStates;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.widgets.common.StoreHelper;
import com.im.ijc.widgets.table.EntityFieldsPropertyChangeListener;
import com.im.ijc.widgets.table.TableEntityMapping;
import com.im.ijc.widgets.table.TableWidgetModel;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;

final class SheetTableModel extends TableWidgetModel<WBSheetTable> {

    /**
     * Column indexes used by getValueAt, getColumnName and isCellEditable; any other index makes
     * the first two throw IllegalArgumentException.
     */
    public static final int NAME_COLUMN_IDX = 0;
    public static final int VALUE_COLUMN_IDX = 1;
    public static final int SAMPLE_COLUMN_IDX = 2;
    private final WBSheet widget;
    @GuardedBy("this")
    private final SheetData data = new SheetData();
    /**
     * Heights and titles run parallel to the rows in the order built by applySettingsToTable; an
     * index past the end reads as null.
     */
    private List<Integer> rowHeights = new ArrayList<>();
    private List<String> headerTitles = new ArrayList<>();
    /**
     * Kept in fields because the entities and data providers receive only weak wrappers; this
     * strong reference keeps the listeners alive as long as the model.
     */
    private PropertyChangeListener entityListener;
    private DFEntityDataListener edpListener;

    private SheetTableModel(WBSheet widget) {
        super(widget);
        this.widget = widget;
    }

    /**
     * setEntityMapping checks that it runs on the EDT, so create must be called on the event
     * dispatch thread.
     */
    static SheetTableModel create(TableEntityMapping etyMapping, WBSheet sheetWidget) {
        SheetTableModel tableModel = new SheetTableModel(sheetWidget);
        tableModel.setEntityMapping(etyMapping);
        return tableModel;
    }

    @Override
    protected void setEntityMapping(TableEntityMapping etyMapping) {
        UIUtilities.checkEDT();
        super.setEntityMapping(etyMapping);
        // The previous property listener is handed to the new one's constructor. The old data
        // listener was registered only weakly, so replacing the reference here lets it be
        // collected.
        entityListener = new EntityFieldsPropertyChangeListener(this, entityListener);
        edpListener = new EntityDataListener();
        for (DFDataTree.Vertex vertex : etyMapping.getVertices()) {
            DFEntity entity = vertex.getEntity();
            entity.addPropertyChangeListener(WeakListeners.propertyChange(entityListener, entity));
            DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
            edp.addDFEntityDataListener(DIFUtilities.weakEntityDataListener(edpListener, edp));
        }
    }

    @Override
    public int getRowCount() {
        return getFields().size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    /**
     * Returns null rather than throwing when no height is recorded for the row, for example before
     * applySettingsToTable has run.
     */
    public Integer getHeightForRow(int rowIndex) {
        return rowHeights.size() > rowIndex ? rowHeights.get(rowIndex) : null;
    }

    String getHeaderTitle(int rowIndex) {
        return headerTitles.size() > rowIndex ? headerTitles.get(rowIndex) : null;
    }

    /**
     * Posted to the EDT because updateData calls this from a background thread; only the value
     * column is refreshed, with one cell event per row.
     */
    void fireTableCellsUpdatedEDT() {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                int n = getRowCount();
                for (int i = 0; i < n; i++) {
                    fireTableCellUpdated(i, VALUE_COLUMN_IDX);
                }
            }
        });
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case NAME_COLUMN_IDX:
                DFField field = getField(rowIndex);
                String title = getHeaderTitle(rowIndex);
                return title != null ? title : DFFieldsUtils.getGroupedName(field, field.getName());
            case VALUE_COLUMN_IDX:
                // The selected row id is compared with the id the cache was filled for. On a
                // mismatch the cache is cleared, a data request is submitted and the cell shows
                // null until updateData refills it and fires cell updates.
                Optional<Comparable<?>> id = VertexStates.getIDForFirstSelectedRow(getMasterVertexState(), true);
                synchronized (data) {
                    if (!id.equals(data.getId())) {
                        data.clear();
                        submitNewDataNeededInEDT(widget);
                        return null;
                    }
                    return data.getValue(getField(rowIndex).getId());
                }
            case SAMPLE_COLUMN_IDX:
                // The sample column shows a resource-bundle label built from the field's name,
                // never real data.
                return NbBundle.getMessage(SheetTableModel.class, "LBL_SampleValue", getField(rowIndex).getName());
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case NAME_COLUMN_IDX:
                return NbBundle.getMessage(SheetTableModel.class, "LBL_FieldColumnHeader");
            case VALUE_COLUMN_IDX:
            case SAMPLE_COLUMN_IDX:
                return NbBundle.getMessage(SheetTableModel.class, "LBL_ValueColumnHeader");
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the value column can be edited, and for it the decision goes to the inherited
        // per-field check.
        if (columnIndex == NAME_COLUMN_IDX || columnIndex == SAMPLE_COLUMN_IDX) {
            return false;
        }
        DFField field = getField(rowIndex);
        return isCellEditable(field, rowIndex, columnIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Edits coming from the JTable are undoable and target the master vertex's current
        // selection.
        setValueAt(aValue, rowIndex, columnIndex, true, getMasterVertexState().getSelection());
    }

    void setValueAt(Object newValue, int rowIndex, int columnIndex, boolean undoable, SelectionDescription selection) {
        // Reading the old value through getValueAt may itself clear the cache and request data if
        // the selection has moved, in which case oldValue is null.
        Object oldValue = getValueAt(rowIndex, columnIndex);
        if (!Objects.equal(oldValue, newValue)) {
            final DFField field = getField(rowIndex);
            // The id is taken now, from the lowest selected index, so the success callback can
            // check that the cache still belongs to that row; an empty selection (index -1) gives
            // absent.
            int index = selection.getMinSelectionIndex();
            final Optional<Comparable<?>> storedId = index < 0 ? Optional.<Comparable<?>>absent()
                    : Optional.<Comparable<?>>fromNullable(getMasterVertexState().getIdAt(index));
            // The store runs asynchronously, and the cache is updated under its lock only after
            // the store succeeds, and only while it still holds the row stored to.
            new StoreHelper(field, newValue, getMasterVertexState(), selection, widget.getView().getUndoManager()) {

                @Override
                protected void storingSucceedInRequestProcessor() {
                    synchronized (data) {
                        if (storedId.equals(data.getId())) {
                            data.updateValue(field.getId(), newValue);
                        }
                    }
                }
            }.start();
        }

        // Runs whether or not a store was started, including when the new value equals the old
        // one.
        getTable().handleAfterEdit(rowIndex, columnIndex);
    }

    void applySettingsToTable(WBSheetSettings sheetSettings) {
        // Rows whose field id matches no current field are dropped, which keeps the fields,
        // heights and titles aligned by index.
        List<DFField> newFields = new ArrayList<>();
        List<Integer> newHeights = new ArrayList<>();
        List<String> newTitles = new ArrayList<>();
        for (WBSheetRowSettings rowSetting : sheetSettings.getRows()) {
            Optional<DFField> fieldOpt = DFFieldsUtils.findDFFieldById(getFields(), rowSetting.getFieldId());
            if (fieldOpt.isPresent()) {
                newFields.add(fieldOpt.get());
                newHeights.add(rowSetting.getHeight());
                newTitles.add(rowSetting.getTitle());
            }
        }

        // The entity mapping is rebuilt for the configured fields in settings order, which also
        // registers new listeners; heights and titles are then replaced, data is requested and a
        // full table refresh is fired.
        TableEntityMapping etyMapping = TableEntityMapping.create(getResultSet().getDataTree(), newFields);
        setEntityMapping(etyMapping);
        rowHeights = newHeights;
        headerTitles = newTitles;
        submitNewDataNeededInEDT(widget);
        fireTableDataChanged();
    }

    @Override
    public void tableDataIdsUpdated() {
    }

    @Override
    public void tableDataSelectionUpdated() {
        WBSheetTable table = getTable();
        // A selection change cancels any edit in progress, so an editor never writes into a row
        // that is no longer selected.
        table.editingCanceled(null);
    }

    @Override
    protected DatasetType getForegroundDatasetType() {
        return DatasetType.CURRENT_RESULTS;
    }

    @Override
    protected synchronized void updateData(RelationalData relData) {
        UIUtilities.checkNotEDT();

        DFResultSet.VertexState vs = getMasterVertexState();
        Preconditions.checkState(vs != null, "VertexState should not be null");

        Map<String, Object> newData = new HashMap<>();
        Optional<Comparable<?>> idOptional = VertexStates.getIDForFirstSelectedRow(vs, true);
        // With no selection, or when the fetched data lacks the selected row, the cache is left
        // empty but still records idOptional, so getValueAt does not request data again for that
        // same id.
        if (idOptional.isPresent()) {
            Comparable<?> id = idOptional.get();
            if (relData.containsRow(id)) {
                RelationalData.Row row = relData.row(id);
                for (DFField field : getFields()) {
                    Preconditions.checkState(field != null, "attempt to update data for unbound widget");
                    String fieldId = field.getId();
                    newData.put(fieldId, row.value(fieldId));
                }
            }
        }
        synchronized (data) {
            data.clear();
            data.setId(idOptional);
            data.putAll(newData);
        }
        fireTableCellsUpdatedEDT();
    }

    Map<String, Object> getRowData() {
        synchronized (data) {
            // Read under the data lock so it cannot interleave with updateData's clear and refill.
            return data.getData();
        }
    }

    private final class EntityDataListener implements DFEntityDataListener {

        @Override
        public void rowsAdded(DFEntityDataEvent evt) {
        }

        @Override
        public void rowsUpdated(DFEntityDataEvent evt) {
            List<? extends Comparable<?>> updatedIds = evt.getIds();
            SelectionDescription selection = getMasterVertexState().getSelection();
            boolean fire = false;
            synchronized (data) {
                // A null id list or an empty selection clears the cache unconditionally; otherwise
                // only an update that includes the cached row's id clears it.
                if (updatedIds == null || selection.isEmpty()
                        // click mode required: refresh when the selected row is updated
                        || (data.getId().isPresent() && updatedIds.contains(data.getId().get()))) {
                    data.clear();
                    fire = true;
                }
            }
            // The table event is fired after the lock is released, so table listeners never run
            // while the data lock is held.
            if (fire) {
                fireTableRowsUpdated(0, getRowCount() - 1);
            }
        }

        @Override
        public void rowsDeleted(DFEntityDataEvent evt) {
        }
    }
}
