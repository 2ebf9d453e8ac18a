/*
 * Keeps an outline table's column layout and the owning widget's saved settings in step. User
 * actions that hide, move or resize columns are written into the widget's OutlineSettings and
 * passed back through updateSettings. applySettings carries stored widths the other way, onto the
 * tree column and the visible value columns. The widget field is the shared state: moveColumn and
 * applySettings read it without a null check, so setWidget must come first.
 */
package com.im.ijc.widgets.outline;

import com.google.common.collect.Iterables;
import com.im.df.api.ddl.DFField;

import java.util.Collections;
import java.util.List;

import javax.swing.table.TableColumn;

import org.netbeans.swing.etable.ETableColumnModel;

final class OutlineTableColumnModel
        extends ETableColumnModel {

    /**
     * Null until setWidget is called; setColumnHidden and fireColumnMarginChanged then change only
     * the model and save nothing.
     */
    private OutlineWidget widget;

    @Override
    public void setColumnHidden(TableColumn column, boolean hidden) {

        // Read before the super call so settings are saved only on a real change; hiding a column
        // that is already hidden writes nothing.
        final boolean oldVal = this.isColumnHidden(column);
        super.setColumnHidden(column, hidden);

        if (oldVal != hidden) {
            if (widget != null
                    && column instanceof BrowseOutline.BrowseColumn) {

                final OutlineSettings widgetSettings = widget.getWidgetSettings();
                final BrowseOutline.BrowseColumn bc =
                        (BrowseOutline.BrowseColumn) column;
                final OutlineColumnSettings columnSettings = widgetSettings
                        .getColumn(bc.getField());
                // A column with no settings entry still leads to updateSettings below, just with
                // no visibility change.
                if (columnSettings != null) {
                    columnSettings.setVisible(!hidden);
                }

                widget.updateSettings(widgetSettings);
            }
        }
    }


    /**
     * Do the hiding of the column but without saving the new setting.
     */
    public void setColumnHiddenOnlyInModel(
            TableColumn column, boolean hidden) {

        super.setColumnHidden(column, hidden);
    }

    /**
     * Move a column in the model.
     */
    @Override
    public void moveColumn(int columnIndex, int newIndex) {

        // A move over the tree column leaves the order of the value columns as it is.
        if (columnIndex != newIndex && getColumn(columnIndex) instanceof BrowseOutline.BrowseColumn
                && getColumn(newIndex) instanceof BrowseOutline.BrowseColumn) {
            final OutlineSettings widgetSettings = widget.getWidgetSettings();
            final List<OutlineColumnSettings> columns = widgetSettings.getColumns();
            // The indexes are view indexes; the settings entries are found by the columns' fields.
            final int from = columns.indexOf(widgetSettings.getColumn(((BrowseOutline.BrowseColumn) getColumn(columnIndex)).getField()));
            final int to = columns.indexOf(widgetSettings.getColumn(((BrowseOutline.BrowseColumn) getColumn(newIndex)).getField()));
            // The two settings entries are swapped rather than shifted. Moving view column 1 onto
            // 3 exchanges just those two fields' entries, while the model shifts the columns in
            // between.
            final OutlineColumnSettings tmp = columns.get(from);
            columns.set(from,
                    columns.get(to));
            columns.set(to, tmp);
            widgetSettings.setColumns(columns);

            widget.updateSettings(widgetSettings);
        }

        // The model move happens in every case, including moves that left the settings untouched.
        super.moveColumn(columnIndex, newIndex);
    }

    @Override
    protected void fireColumnMarginChanged() {

        if (widget != null) {
            final OutlineSettings settings = widget.getWidgetSettings();

            // The tree column width has its own setting. Only visible value columns update their
            // widths, so hidden ones keep their last stored width.
            settings.setTreeColumnWidth(getTreeColumn().getWidth());

            for (BrowseOutline.BrowseColumn col : getVisibleTableColumns()) {
                final OutlineColumnSettings colSettings = settings
                        .getColumn(col.getField());
                if (colSettings != null) {
                    colSettings.setWidth(col.getWidth());
                }
            }

            widget.updateSettings(settings);
        }

        super.fireColumnMarginChanged();
    }

    void setWidget(OutlineWidget widget) {
        this.widget = widget;
    }

    List<TableColumn> getHiddenColumns() {
        // A read-only view of the hidden list kept by ETableColumnModel.
        return Collections.unmodifiableList(hiddenColumns);
    }

    BrowseOutline.BrowseColumn getColumn(DFField field) {
        // Visible columns are searched before hidden ones. Fields are compared by reference, and
        // null is returned when nothing matches.
        final List<TableColumn> columns = Collections.list(getColumns());
        columns.addAll(getHiddenColumns());

        for (TableColumn tableColumn : columns) {
            if (tableColumn instanceof BrowseOutline.BrowseColumn) {
                final BrowseOutline.BrowseColumn column = (BrowseOutline.BrowseColumn) tableColumn;
                if (column.getField() == field) {
                    return column;
                }
            }
        }
        return null;
    }

    List<TableColumn> getAllColumns() {
        final List<TableColumn> columns = Collections.list(getColumns());
        // A fresh, modifiable list with the hidden columns after the visible ones.
        columns.addAll(hiddenColumns);
        return columns;
    }

    void applySettings() {

        final OutlineSettings settings = widget.getWidgetSettings();

        // Both the preferred and the current width are set from the same stored value.
        getTreeColumn().setPreferredWidth(settings.getTreeColumnWidth());
        getTreeColumn().setWidth(settings.getTreeColumnWidth());

        for (BrowseOutline.BrowseColumn col : getVisibleTableColumns()) {
            final OutlineColumnSettings colSettings = settings.getColumn(col.getField());
            // colSettings may be null here for a field with no entry; it is passed on as is.
            col.applyWidth(colSettings);
        }

    }

    private TableColumn getTreeColumn() {
        // Column 0 in view order is taken to be the tree column.
        return super.getColumn(0);
    }

    private Iterable<BrowseOutline.BrowseColumn> getVisibleTableColumns() {
        // A new snapshot on each call; the filter drops the tree column and any other column that
        // is not a BrowseColumn.
        return Iterables.filter(
                Collections.list(getColumns()),
                BrowseOutline.BrowseColumn.class);
    }
}
