/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import java.util.ArrayList;
import java.util.List;

/** A sheet: one row per field, with the row headers' width. */
public class SheetWidget extends AbstractWidget {

    private List<SheetRow> rows = new ArrayList<>();
    private int rowHeaderWidth = 100;

    public int getRowHeaderWidth() {
        return rowHeaderWidth;
    }

    public void setRowHeaderWidth(int rowHeaderWidth) {
        this.rowHeaderWidth = rowHeaderWidth;
    }

    public List<SheetRow> getRows() {
        return rows;
    }

    public void setRows(List<SheetRow> rows) {
        this.rows = new ArrayList<>(rows);
    }

    public void clearRows() {
        rows.clear();
    }

    public void addRow(SheetRow row) {
        rows.add(row);
    }

    /** The rows entry bound to the field with the given id, or null. */
    public SheetRow getRow(String fieldId) {
        return AbstractFieldItem.find(rows, fieldId);
    }

    @Override
    public Iterable<FieldReference> getFields() {
        return AbstractFieldItem.fields(rows);
    }
}
