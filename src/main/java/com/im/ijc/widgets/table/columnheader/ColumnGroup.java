/*
 * Models one node of a multi-row table header. A group holds leaf TableColumns and nested
 * ColumnGroups in insertion order, and it renders its own header cell. Its width is derived from
 * its children, so it keeps no width of its own. findColumnGroups walks the same child tree to
 * recover the chain of groups above a given column. Groups are built and filled by the header in
 * this package through the package-private constructor and add.
 */
package com.im.ijc.widgets.table.columnheader;

import com.google.common.base.Objects;
import com.im.ijc.widgets.table.WBTable;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.openide.util.Utilities;

/** Represent a column group (top level column) container which contains multiple columns (which could be as well {@link ColumnGroup} objects). */
public final class ColumnGroup extends TableColumn {

    private final TableCellRenderer renderer;
    private final List<TableColumn> children = new ArrayList<>();
    private final Comparable<?> value;

    ColumnGroup(Comparable<?> value) {
        // A null group value is replaced by a fixed placeholder, so getHeaderValue, toString,
        // equals and hashCode never see null.
        this.value = value != null ? value : "<null>";
        // Each group has its own renderer, which configures itself and returns itself on every
        // call.
        renderer = new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(
                    JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column
            ) {

                // Styling is applied only for a WBTable. Any other table gets the renderer back
                // with whatever state it last had. WBTable.getTableHeader assumes its header is
                // always a GroupableTableHeader.
                if (table instanceof WBTable) {
                    WBTable wbTable = (WBTable) table;

                    GroupableTableHeader header = wbTable.getTableHeader();
                    setBackground(header.getBackgroundColor());

                    setFont(wbTable.getHeaderFont());
                    setHorizontalAlignment(SwingConstants.CENTER);
                    setText((value == null) ? "" : value.toString());

                    if (Utilities.isMac()) {

                        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, wbTable.getGridColor()));
                    } else {

                        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
                    }
                }
                return this;
            }
        };
    }

    void add(TableColumn child) {
        children.add(child);
    }

    List<TableColumn> getChildren() {
        return Collections.unmodifiableList(children);
    }

    Collection<? extends ColumnGroup> findColumnGroups(
            TableColumn tableColumn
    ) {
        List<ColumnGroup> result = new ArrayList<>();
        // A direct child match ends the search with a one-element path; contains compares with
        // equals.
        if (children.contains(tableColumn)) {
            result.add(this);
            return result;
        }
        // Otherwise the search recurses into nested groups and puts this group in front of the
        // first non-empty path found. For example, if group A holds group B and B holds column c,
        // A.findColumnGroups(c) gives [A, B], while an unrelated column gives an empty list.
        for (TableColumn child : children) {
            if (!(child instanceof ColumnGroup)) {
                continue;
            }
            ColumnGroup childGroup = (ColumnGroup) child;
            Collection<? extends ColumnGroup> childrenResult = childGroup.findColumnGroups(tableColumn);
            if (!childrenResult.isEmpty()) {
                result.add(this);
                result.addAll(childrenResult);
                break;
            }
        }
        return result;
    }

    @Override
    public TableCellRenderer getHeaderRenderer() {

        return renderer;
    }

    @Override
    public Comparable<?> getHeaderValue() {

        return value;
    }

    public Dimension getSize(JTable table) {
        // Only the height comes from the renderer's preferred size. The renderer above ignores row
        // and column, so -1 is passed for both.
        Component comp = renderer.getTableCellRendererComponent(table, value, false, false, -1, -1);

        // Width is the sum of leaf widths, recursing through nested groups. Leaves of 50 plus a
        // subgroup with leaves of 30 and 20 give 100.
        int w = 0;
        for (TableColumn tc : children) {
            if (tc instanceof ColumnGroup) {
                w += ((ColumnGroup) tc).getSize(table).width;
            } else {

                w += tc.getWidth();
            }
        }
        return new Dimension(w, comp.getPreferredSize().height);
    }

    @Override
    public String toString() {
        return value.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ColumnGroup other = (ColumnGroup) obj;
        // Equality needs the same class, TableColumn equality, an equal value and equal child
        // lists in the same order. hashCode combines the same three parts.
        return super.equals(obj)
                && Objects.equal(this.value, other.value)
                && Objects.equal(this.children, other.children);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.value, this.children);
    }
}
