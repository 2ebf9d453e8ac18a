/*
 * Abstract table model that takes its columns and master vertex from a TableEntityMapping and its
 * data from the superclass's result set. setEntityMapping must run before getFields, getField or
 * getMasterVertexState, which dereference the mapping; subclasses supply updateData.
 */
package com.im.ijc.widgets.table;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.renderers.TextRendererHelper;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.table.AbstractIJCTableModel;

import java.util.List;

/**
 * Base table model for table widgets, mapping columns to the fields of an entity
 */
public abstract class TableWidgetModel<T extends AbstractWBTable<?, ?>> extends AbstractIJCTableModel {

    private TableEntityMapping etyMapping;

    private T table;

    public TableWidgetModel(VDPSupplier vdpSupplier) {
        super(vdpSupplier);
    }

    protected void setEntityMapping(TableEntityMapping entityMapping) {
        this.etyMapping = entityMapping;
    }

    public final void setTable(T table) {
        this.table = table;
    }

    protected final T getTable() {
        return table;
    }

    protected final TableEntityMapping getEntityMapping() {
        return etyMapping;
    }

    @Override
    public final DFResultSet.VertexState getMasterVertexState() {
        // Looks up the state of the mapping's master vertex in the current result set.
        return getResultSet().getVertexState(etyMapping.getMasterVertex());
    }

    public final List<? extends DFField> getFields() {
        return etyMapping.getFields();
    }

    public final DFField getField(int fieldIndex) {
        // Indexes the mapping's field list, so an index outside it throws
        // IndexOutOfBoundsException.
        return getFields().get(fieldIndex);
    }

    /**
     * Editable only when the result set allows editing the field, and for text fields only when
     * the cell's current value passes the text length check.
     */
    final protected boolean isCellEditable(DFField field, int rowIndex, int columnIndex) {
        return CommonWidgetsUtils.areDataEditable(getResultSet(), field) 
                && (!DFFields.isText(field) || TextRendererHelper.checkTextLength(getValueAt(rowIndex, columnIndex)));
    }

    protected abstract void updateData(RelationalData data);
}
