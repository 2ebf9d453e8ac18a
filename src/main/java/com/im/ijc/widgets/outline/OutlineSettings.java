/*
 * Keeps an outline widget's value columns and group columns as lists of OutlineColumnSettings and
 * mirrors them into the TreeTableWidget from getW, which toFormsModel hands out. setColumns and
 * setGroupColumns each clear the widget's matching column list and refill it from each setting's
 * toFormsModel. The lists and the widget therefore match only when columns change through these
 * setters. setGroupFields maps fields onto group settings through OutlineFactory.getColumns and
 * reuses the settings of fields that are already grouped. The copy constructor copies the widget
 * model and then every column.
 */
package com.im.ijc.widgets.outline;

import com.chemaxon.ijc.form.api.TreeTableColumn;
import com.chemaxon.ijc.form.api.TreeTableWidget;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.widgets.abstractwidget.CommonWidgetSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class OutlineSettings extends CommonWidgetSettings<TreeTableWidget> implements Serializable {

    /**
     * Default width of the tree (group) column, applied only by the no-argument constructor.
     */
    private static final int DEFAULT_GROUP_COLUMN_WIDTH = 120;
    private List<OutlineColumnSettings> columns = Lists.newArrayList();
    //replaced by an immutable copy in setGroupColumns
    private List<OutlineColumnSettings> groupColumns = Lists.newArrayList();
    
    /**
     * Copies the settings; columns and group columns are copied too.
     * @param old 
     */
    public OutlineSettings(OutlineSettings old) {
        // old's toFormsModel ignores its argument and returns old's widget, so the copy starts
        // from the same group width and other widget state. setColumns and setGroupColumns then
        // replace the copied columns with models of the copied settings.
        super((TreeTableWidget) old.toFormsModel(null).copy());
        // The copied tooltip is resolved in old's schema, which setToolTip takes from its field.
        if (old.hasToolTip()) {
            setToolTip(old.getToolTip());
        }
        setInternalBorderSpacingOn(old.isInternalBorderSpacingOn());
        this.setColumns(Lists.newArrayList(Iterables.transform(old.columns, copyColumn())));
        this.setGroupColumns(Lists.newArrayList(Iterables.transform(old.groupColumns, copyColumn())));
    }

    public OutlineSettings() {
        super(new TreeTableWidget());
        getW().setGroupColumnWidth(DEFAULT_GROUP_COLUMN_WIDTH);
    }

    /**
     * The lists are filled directly instead of through the setters, so the widget's existing
     * columns are not rebuilt and the group columns keep their own visibility flags.
     */
    public OutlineSettings(TreeTableWidget widget, DFSchema schema) {
        super(widget, schema);
        for (TreeTableColumn faColumn : widget.getValueColumns()) {
            columns.add(new OutlineColumnSettings(faColumn, schema));
        }
        for (TreeTableColumn faColumn : widget.getGroupColumns()) {
            groupColumns.add(new OutlineColumnSettings(faColumn, schema));
        }
    }

    /**
     * Returns the stored list itself. Removing items through it does not change the widget's value
     * columns; only setColumns rebuilds those.
     */
    public List<OutlineColumnSettings> getColumns() {
        return columns;
    }

    public void setColumns(List<OutlineColumnSettings> columns) {
        // The list is copied, so later changes to the caller's list don't alter the settings.
        this.columns = new ArrayList<>(columns);
        getW().clearValueColumns();
        //FacSettings se budou referencovat na stejny objekt TableColumn jako FormsSettings
        for (OutlineColumnSettings col : columns) {
            getW().addValueColumn(col.toFormsModel());
        }
    }

    public List<? extends OutlineColumnSettings> getGroupColumns() {
        return groupColumns;
    }

    public void setGroupColumns(List<? extends OutlineColumnSettings> groupColumns) {
        // Immutable copy, so the list from getGroupColumns cannot be modified; null elements make
        // copyOf throw. The argument is read only once: it may be a lazy view that makes new
        // objects on each pass (OutlineFactory.getColumns).
        this.groupColumns = ImmutableList.copyOf(groupColumns);
        for (OutlineColumnSettings column : this.groupColumns) {
            // Every group column is forced visible, whatever flag it had before.
            column.setVisible(true);
        }
        getW().clearGroupColumns();
        for (OutlineColumnSettings col : this.groupColumns) {
            getW().addGroupColumn(col.toFormsModel());
        }
    }

    public List<? extends DFField> getGroupFields() {
        // This is a lazy view over the list that is current at call time. After a later
        // setGroupColumns, an old view still reflects the previous list.
        return Lists.transform(getGroupColumns(), OutlineColumnSettings.TO_FIELD);
    }

    public void setGroupFields(List<? extends DFField> groupFields) {
        // Existing group settings are passed as the old columns. For example, with groups A and B,
        // calling setGroupFields with B and C keeps B's existing settings object and creates a new
        // one for C; A is dropped.
        List<OutlineColumnSettings> newGroupColumns = OutlineFactory.getColumns(groupFields, groupColumns);
        setGroupColumns(newGroupColumns);
    }

    public OutlineColumnSettings getColumn(DFField field) {
        for (OutlineColumnSettings column : getColumns()) {
            // Matches by identity, not equals, and returns null when no column holds that exact
            // field object.
            if (column.getField() == field) {
                return column;
            }
        }
        return null;
    }

    public void setTreeColumnWidth(int treeColumnWidth) {
        // The tree column width is stored as the widget's group column width, with no separate
        // field.
        getW().setGroupColumnWidth(treeColumnWidth);
    }

    public int getTreeColumnWidth() {
        return getW().getGroupColumnWidth();
    }

    /**
     * Returns the fully built form's model component
     */
    @Override
    public TreeTableWidget toFormsModel(List<? extends DFField> fields) {
        // The fields argument is ignored; the same widget instance is returned on every call.
        return getW();
    }

    private static Function<OutlineColumnSettings, OutlineColumnSettings> copyColumn() {
        return new Function<OutlineColumnSettings, OutlineColumnSettings>() {
            @Override
            public OutlineColumnSettings apply(OutlineColumnSettings input) {
                return new OutlineColumnSettings(input);
            }
        };
    }
    
}
