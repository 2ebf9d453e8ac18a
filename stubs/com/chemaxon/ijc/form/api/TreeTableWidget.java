/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import java.util.ArrayList;
import java.util.List;

/** A tree table: rows grouped by the group columns, with value columns and the tree column's width. */
public class TreeTableWidget extends AbstractWidget {

    private List<TreeTableColumn> valueColumns = new ArrayList<>();
    private List<TreeTableColumn> groupColumns = new ArrayList<>();
    private int groupColumnWidth = 120;

    /** A copy; change the columns with {@link #clearValueColumns()} and {@link #addValueColumn}. */
    public List<TreeTableColumn> getValueColumns() {
        return new ArrayList<>(valueColumns);
    }

    public void setValueColumns(List<TreeTableColumn> valueColumns) {
        this.valueColumns = new ArrayList<>(valueColumns);
    }

    public void clearValueColumns() {
        valueColumns.clear();
    }

    public void addValueColumn(TreeTableColumn column) {
        valueColumns.add(column);
    }

    /** A copy; change the columns with {@link #clearGroupColumns()} and {@link #addGroupColumn}. */
    public List<TreeTableColumn> getGroupColumns() {
        return new ArrayList<>(groupColumns);
    }

    public void setGroupColumns(List<TreeTableColumn> groupColumns) {
        this.groupColumns = new ArrayList<>(groupColumns);
    }

    public void clearGroupColumns() {
        groupColumns.clear();
    }

    public void addGroupColumn(TreeTableColumn column) {
        groupColumns.add(column);
    }

    public int getGroupColumnWidth() {
        return groupColumnWidth;
    }

    public void setGroupColumnWidth(int groupColumnWidth) {
        this.groupColumnWidth = groupColumnWidth;
    }

    /** The fields of the group columns, then those of the value columns. */
    @Override
    public Iterable<FieldReference> getFields() {
        List<FieldReference> fields = AbstractFieldItem.fields(groupColumns);
        fields.addAll(AbstractFieldItem.fields(valueColumns));
        return fields;
    }
}
