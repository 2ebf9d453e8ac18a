/*
 * Builds and owns the group structure shown above the table's columns. setColumnGroups reads each
 * field's group path from the table and pairs field i with column i of the column model. It feeds
 * these to ColumnGroupContainer, which keeps one list per header row and merges adjacent columns
 * that share a path into shared groups. The first row becomes topColumnGroups. Grouping runs in
 * the constructor before the UI delegate is installed; findColumnGroups and ColumnGroup's renderer
 * read this state.
 */
package com.im.ijc.widgets.table.columnheader;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.ijc.widgets.table.WBTable;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.openide.util.Utilities;

/** Table header has a support for column groups.
 */
public final class GroupableTableHeader extends JTableHeader {

    private final List<ColumnGroup> topColumnGroups = new ArrayList<>();
    private final WBTable wbTable;

    /** Constructor which creates new header for table.
     *
     * @param model model for columns
     * @param wbTable parent table to support
     */
    public GroupableTableHeader(TableColumnModel model, WBTable wbTable) {
        super(model);
        this.wbTable = wbTable;
        setColumnGroups();
        setUI(new GroupableTableHeaderUI());
    }

    Color getBackgroundColor() {
        Color backgroundColor = wbTable.getHeaderBackgroundColor();

        // On macOS a missing table background falls back to a fixed light grey; elsewhere null is
        // returned as is.
        if (Utilities.isMac() && backgroundColor == null) {

            return new Color(226, 226, 226);
        }
        return backgroundColor;
    }

    /** Create column groups by using fields' group.
     */
    public void setColumnGroups() {
        // Previous groups are dropped first, so a repeated call rebuilds from the current fields.
        // With no fields the header is left with no groups.
        topColumnGroups.clear();

        List<? extends DFField> fields = wbTable.getFields();

        if (fields.isEmpty()) {

            return;
        }

        final ColumnGroupContainer cgc = new ColumnGroupContainer();

        for (int i = 0; i < fields.size(); i++) {

            DFField field = fields.get(i);
            List<Comparable<?>> fieldGroups = DFFieldsUtils.getFieldGroups(field);

            if (!fieldGroups.isEmpty()) {

                // Field i is paired with column i of the model, so fields and model columns must
                // be in the same order.
                cgc.addColumn(columnModel.getColumn(i), fieldGroups);

            } else {

                // A field without groups joins no group and breaks the run: the next grouped field
                // starts fresh groups even if its path matches the one before.
                cgc.forceCreateNewGroup();
            }
        }

        Collection<? extends ColumnGroup> topGroups = cgc.getTopColumnGroups();
        topColumnGroups.addAll(topGroups);
    }

    public Collection<? extends ColumnGroup> findColumnGroups(
            TableColumn tableColumn
    ) {
        // Returns the path from the first top group that contains the column, or an empty list.
        for (ColumnGroup topColumnGroup : topColumnGroups) {
            Collection<? extends ColumnGroup> result = topColumnGroup.
                    findColumnGroups(tableColumn);

            if (!result.isEmpty()) {

                return result;
            }
        }
        return Collections.emptyList();
    }

    @Override
    public void updateUI() {
        TableCellRenderer renderer = getDefaultRenderer();

        if (renderer instanceof Component) {
            SwingUtilities.updateComponentTreeUI((Component) renderer);
        }
    }

    @VisibleForTesting
    Collection<? extends ColumnGroup> getTopColumnGroups() {

        return Collections.unmodifiableCollection(topColumnGroups);
    }

    private final static class ColumnGroupContainer {

        /**
         * Row k holds, left to right, every entry at depth k: row 0 holds the top groups, and
         * deeper rows hold nested groups and leaf columns. The last entry of each row is the open
         * group the next matching field may join.
         */
        private final List<List<TableColumn>> columnGroupsAtRows = new ArrayList<>();
        private volatile boolean forceCreateNewGroup = false;

        private void addColumn(TableColumn column, List<Comparable<?>> fieldGroups) {
            Preconditions.checkNotNull(column, "column null");
            Preconditions.checkNotNull(fieldGroups, "fieldGroups null");
            Preconditions.checkArgument(!fieldGroups.isEmpty(), "filedGroups empty");

            // A path of n groups puts the groups at rows 0 to n-1 and the column at row n. The
            // paths [A, B], [A, B], [A, C] give one A at row 0, then B and C at row 1, with two
            // columns under B and one under C.
            int rowIndex = 0;

            for (Comparable<?> fieldGroup : fieldGroups) {

                ColumnGroup columnGroup = new ColumnGroup(fieldGroup);

                addColumnGroupAt(rowIndex, columnGroup);

                rowIndex++;
            }

            addColumnGroupAt(rowIndex, column);
        }

        private void addColumnGroupAt(int rowIndex, TableColumn newColumn) {

            if (columnGroupsAtRows.size() <= rowIndex) {

                columnGroupsAtRows.add(new ArrayList<TableColumn>());
            }

            // Lookup treats groups and leaf columns alike, matching by header value; a match means
            // the existing entry is reused and nothing is appended.
            if (!forceCreateNewGroup) {

                TableColumn columnGroup = findColumnGroupAt(rowIndex, newColumn.getHeaderValue());

                if (columnGroup != null) {

                    // No need to create a new column group.
                    return;
                }
            }

            // The first append clears the flag, and for a grouped field that append is at row 0.
            // Deeper rows then find a brand-new parent with no children, so their lookups fail and
            // the whole path is created anew.
            forceCreateNewGroup = false;

            List<TableColumn> row = columnGroupsAtRows.get(rowIndex);

            row.add(newColumn);

            if (rowIndex > 0) {
                // Add the new column to the last column group created for the parent group, at the previous row.

                List<TableColumn> rowParent = columnGroupsAtRows.get(rowIndex - 1);

                // The previous row's last entry is the group this field just reused or appended at
                // that depth, so the cast holds.
                ColumnGroup columnGroupParent = (ColumnGroup) Iterables.getLast(rowParent);

                columnGroupParent.add(newColumn);
            }
        }

        private TableColumn findColumnGroupAt(int rowIndex, Object newColumnHeaderValue) {

            List<TableColumn> row = columnGroupsAtRows.get(rowIndex);

            TableColumn column = Iterables.getLast(row, null);

            // Only the last entry of a row is compared. With the paths [A], [B], [A], row 0 ends
            // up holding A, B and a second A.
            if (column == null || !column.getHeaderValue().equals(newColumnHeaderValue)) {
                // When there is no such, the group could not be found. OK.

                return null;
            }

            // At the top row, a matching header value reuses the open group. At any lower row,
            // the open parent must already hold a child with that value.
            if (rowIndex == 0) {

                return column;
            }

            ColumnGroup lastParentGroup = (ColumnGroup) Iterables.getLast(columnGroupsAtRows.get(rowIndex - 1));

            for (TableColumn childOfParent : lastParentGroup.getChildren()) {

                if (childOfParent.getHeaderValue().equals(newColumnHeaderValue)) {

                    // Returns the open entry of this row, not the matching child.
                    return column;
                }
            }

            return null;
        }

        private Collection<? extends ColumnGroup> getTopColumnGroups() {

            // Row 0 holds only ColumnGroups because every leaf column sits at least one row below
            // its groups, which is what makes this cast hold.
            if (!columnGroupsAtRows.isEmpty()) {

                // Get the first row.
                List<ColumnGroup> topGroups = (List<ColumnGroup>) (List) columnGroupsAtRows.get(0);

                return Collections.unmodifiableCollection(topGroups);
            }

            return Collections.emptyList();
        }

        private void forceCreateNewGroup() {

            forceCreateNewGroup = true;
        }
    }
}
