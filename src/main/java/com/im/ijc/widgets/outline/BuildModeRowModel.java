/*
 * Supplies read-only String cells for an outline whose nodes are DefaultMutableTreeNode. A leaf's
 * cell joins the column's name with the leaf's user object, and group nodes show nothing.
 */
package com.im.ijc.widgets.outline;

import static com.google.common.base.MoreObjects.firstNonNull;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.netbeans.swing.outline.RowModel;

final class BuildModeRowModel implements RowModel {
    private final List<OutlineColumnSettings> columns;

    BuildModeRowModel(List<OutlineColumnSettings> columns) {
        this.columns = columns;
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public Object getValueFor(Object node, int column) {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
        // Example: column title "Name:" and user object 7 give "Name:7".
        return treeNode.isLeaf()
                ? getColumnName(column)+treeNode.getUserObject()
                : null;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        return false;
    }

    @Override
    public void setValueFor(Object node, int column, Object value) {
        throw new IllegalStateException("should never be called");
    }

    @Override
    public String getColumnName(int index) {
        OutlineColumnSettings col = columns.get(index);
        // The title is used first, and the field name only when the title is null. Guava's
        // firstNonNull throws if both are null.
        return firstNonNull(col.getTitle(), col.getField().getName());
    }

}
