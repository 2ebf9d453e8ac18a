/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import java.util.ArrayList;
import java.util.List;

public class TableWidget extends AbstractWidget {

    private List<TableColumn> columns = new ArrayList<>();

    public List<TableColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<TableColumn> columns) {
        this.columns = new ArrayList<>(columns);
    }

    /** The columns entry bound to the field with the given id, or null. */
    public TableColumn getColumn(String fieldId) {
        for (TableColumn item : columns) {
            if (item.getField() != null && fieldId.equals(item.getField().getFieldId())) {
                return item;
            }
        }
        return null;
    }

    @Override
    public Iterable<FieldReference> getFields() {
        List<FieldReference> fields = new ArrayList<>();
        for (TableColumn item : columns) {
            if (item.getField() != null) {
                fields.add(item.getField());
            }
        }
        return fields;
    }
}
