/*
 * Paints and sizes a header in which columns may sit under stacked groups. paint walks the columns
 * left to right, keeping an x offset, and for each column walks its groups top down, keeping a y
 * offset. getPreferredSize sums the columns' preferred widths and takes the height from
 * getHeaderHeight. Both rely on findColumnGroups of GroupableTableHeader listing a column's groups
 * outermost first.
 */
package com.im.ijc.widgets.table.columnheader;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Header UI of a {@link GroupableTableHeader}: above each column header its column groups are
 * painted, outermost first, each group once across the columns it spans. The column header takes
 * the height the groups leave. Mouse handling (resize, drag) is the basic one.
 */
class GroupableTableHeaderUI extends BasicTableHeaderUI {

    @Override
    public void paint(Graphics g, JComponent c) {
        TableColumnModel cm = header.getColumnModel();
        if (cm.getColumnCount() == 0) {
            return;
        }
        GroupableTableHeader groupableHeader = (GroupableTableHeader) header;
        JTable table = header.getTable();
        Rectangle clip = g.getClipBounds();
        int height = header.getHeight();
        // Identity set: a group spanning several columns is met once per column but painted only
        // at the first, with its full span width taken from getSize.
        Set<ColumnGroup> painted = Collections.newSetFromMap(new IdentityHashMap<>());

        int x = 0;
        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn column = cm.getColumn(i);
            int width = column.getWidth();
            int y = 0;
            for (ColumnGroup group : groupableHeader.findColumnGroups(column)) {
                Dimension size = group.getSize(table);
                if (painted.add(group)) {
                    Rectangle groupRect = new Rectangle(x, y, size.width, size.height);
                    if (clip == null || groupRect.intersects(clip)) {
                        paintCell(g, group.getHeaderRenderer(), table, group.getHeaderValue(), -1, groupRect);
                    }
                }
                // The offset grows even for a group already painted, so each column's own cell
                // starts below its whole group stack.
                y += size.height;
            }
            // The column cell fills the rest of the header height: a header 60 high below two
            // groups 18 high gives a cell at y 36 that is 24 high.
            Rectangle cellRect = new Rectangle(x, y, width, height - y);
            if (column == header.getDraggedColumn()) {
                cellRect.x += header.getDraggedDistance();
            }
            if (clip == null || cellRect.intersects(clip)) {
                paintCell(g, columnRenderer(column), table, column.getHeaderValue(), i, cellRect);
            }
            x += width;
        }
        // Drops the renderer components added while painting so the renderer pane does not keep
        // them.
        rendererPane.removeAll();
    }

    private void paintCell(Graphics g, TableCellRenderer renderer, JTable table, Object value, int column, Rectangle rect) {
        // Row -1 marks a header cell to the renderer; groups are also given column -1.
        Component comp = renderer.getTableCellRendererComponent(table, value, false, false, -1, column);
        rendererPane.paintComponent(g, comp, header, rect.x, rect.y, rect.width, rect.height, true);
    }

    private TableCellRenderer columnRenderer(TableColumn column) {
        TableCellRenderer renderer = column.getHeaderRenderer();
        return renderer != null ? renderer : header.getDefaultRenderer();
    }

    /**
     * The height is the tallest stack of groups plus column header. A column whose header
     * renderer wants no height (hidden header) adds nothing, groups included.
     */
    private int getHeaderHeight() {
        GroupableTableHeader groupableHeader = (GroupableTableHeader) header;
        JTable table = header.getTable();
        TableColumnModel cm = header.getColumnModel();
        int height = 0;
        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn column = cm.getColumn(i);
            Component comp = columnRenderer(column).getTableCellRendererComponent(
                    table, column.getHeaderValue(), false, false, -1, i);
            int columnHeight = comp.getPreferredSize().height;
            // Example: a column 20 high under two groups 18 high needs 56; a column with a hidden
            // header adds nothing, so the header is 0 high when all headers are hidden.
            if (columnHeight <= 0) {
                continue;
            }
            for (ColumnGroup group : groupableHeader.findColumnGroups(column)) {
                columnHeight += group.getSize(table).height;
            }
            height = Math.max(height, columnHeight);
        }
        return height;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Summed as a long so many wide columns cannot overflow; the total is then clamped to
        // Integer.MAX_VALUE.
        long width = 0;
        TableColumnModel cm = header.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            width += cm.getColumn(i).getPreferredWidth();
        }
        return new Dimension((int) Math.min(width, Integer.MAX_VALUE), getHeaderHeight());
    }
}
