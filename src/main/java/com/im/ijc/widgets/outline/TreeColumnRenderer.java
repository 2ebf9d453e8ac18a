/*
 * Renders the tree column of a grouped outline as a row of side-by-side panels, one per grouping
 * column, each holding an expand icon, a child-count label and a delegate cell renderer. init must
 * run before any rendering, because it sizes every per-column array, creates the panels in
 * grouping order, binds each column's renderer and rebuilds the header. For each cell, getValue
 * picks which panel receives the node's value. The other panels get null and a blank icon, so the
 * columns stay aligned. isExpandRequest probes the laid-out panels to tell whether a click hit the
 * active expand icon.
 */
package com.im.ijc.widgets.outline;

import com.im.commons.Pair;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.widgets.outline.datamodel.VTreeNode;
import com.im.ijc.widgets.outline.datamodel.VTreeNodeGroup;
import com.im.ijc.widgets.outline.datamodel.VTreeNodeLeaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.netbeans.swing.outline.Outline;

class TreeColumnRenderer extends JPanel implements TableCellRenderer {
    private TableCellRenderer[] renderers;
    private JPanel[] rendererPanels;
    /**
     * Maps each grouping field to its panel index. The LinkedHashMap keeps insertion order, which
     * matches panel order, and the header relies on that when it lists the field names.
     */
    private Map<DFField, Integer> columnIndices;
    private JLabel[] expandIcons;
    private JLabel[] childCountLabels;
    /**
     * Holds the delegate component currently placed in each renderer panel, so a panel's child is
     * replaced only when its delegate returns a different component.
     */
    private Component[] rendererComponents;

    private static final Color BACKGROUND_COLOR = Color.WHITE;
    /**
     * Alpha is 0, so the header and its labels are fully transparent.
     */
    private static final Color HEADER_BACKGROUND_COLOR = new Color(255, 255, 255, 0);
    private static final Color BORDER_COLOR = Color.DARK_GRAY;

    private static final Icon COLLAPSED_ICON = UIManager.getIcon("Tree.collapsedIcon");
    private static final Icon EXPANDED_ICON = UIManager.getIcon("Tree.expandedIcon");

    private static final Logger LOG = Logger.getLogger(TreeColumnRenderer.class.getName());

    public TreeColumnRenderer() {
        setLayout(new GridLayout());
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int columnIndex) {
        Pair<Integer, Object> colAndValue = getValue(value);
        for (int i = 0; i < renderers.length; i++) {
            // Delegates see the selection only for group rows; leaf rows and null values render
            // every panel unselected.
            boolean childRendererSelected = isSelected && value instanceof VTreeNode && !((VTreeNode)value).isLeaf();
            // Only the panel matching the node's grouping level gets the value. For a leaf the
            // index is -1, so every panel renders null.
            Object toDisplay = colAndValue.first == i ? colAndValue.second : null;
            Component component = renderers[i].getTableCellRendererComponent(table, toDisplay, childRendererSelected, hasFocus, row, columnIndex);
            // Inactive panels get HIDDEN_ICON, which paints nothing but reserves the expanded
            // icon's size.
            Icon expandIcon =
                    colAndValue.first == i ? getExpandIcon((Outline)table, row) : HIDDEN_ICON;
            expandIcons[i].setIcon(expandIcon);
            // Only the active panel of a group shows a count; a getSize() of 12 gives "(12)", and
            // every other panel shows an empty string.
            String childCountText = colAndValue.first == i && value instanceof VTreeNodeGroup
                    ? String.format("(%s)", ((VTreeNodeGroup) value).getSize()) : "";
            childCountLabels[i].setText(childCountText);
            // Delegates often return the same component for every cell, so the panel is emptied
            // and refilled only when a different one comes back.
            if (rendererComponents[i] != component) {
                rendererComponents[i] = component;
                rendererPanels[i].removeAll();
                rendererPanels[i].add(component);
            } else {
                // same component reused, mark it for relayout
                component.invalidate();
            }

        }
        // The whole row of panels is the rendered component, and isExpandRequest later probes it
        // with findComponentAt.
        return this;
    }

    /**
     * Looks up the row's tree path in the outline's layout cache, and the expanded state stored
     * there chooses between the two look-and-feel tree icons.
     */
    private Icon getExpandIcon(Outline table, int row) {
        AbstractLayoutCache layoutCache = table.getLayoutCache();
        TreePath path = layoutCache.getPathForRow(row);
        return layoutCache.isExpanded(path)? TreeColumnRenderer.EXPANDED_ICON
                : TreeColumnRenderer.COLLAPSED_ICON;
    }

    /**
     * Maps a node to a pair of panel index and value to show. Null and leaves give -1, so no panel
     * matches. A group maps to its field's index and its key. A DefaultMutableTreeNode uses its
     * level minus one, so a node directly under the root (level 1) goes to panel 0. Any other type
     * throws.
     */
    private Pair<Integer, Object> getValue(Object value) throws IllegalArgumentException {
        if (value == null || value instanceof VTreeNodeLeaf) {
            return Pair.of(-1, null);
        }
        if (value instanceof VTreeNodeGroup) {
            VTreeNodeGroup group = (VTreeNodeGroup) value;
            return Pair.of(columnIndices.get(group.getField()), group.getKey());
        }
        if (value instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            return Pair.of(node.getLevel() - 1, node.getUserObject());
        }
        throw new IllegalArgumentException("Unknown node type.");
    }

    /**
     * Rebuilds everything from scratch, so it can run again when the grouping changes. Every
     * per-column array gets groupColumns.size() slots before createPanel fills the labels by
     * index. With a result set, each column's configured renderer is bound to its field and
     * entity; without one, a plain DefaultTableCellRenderer is used.
     */
    public void init(DFResultSet resultSet, List<OutlineColumnSettings> groupColumns) {
        removeAll();
        renderers = new TableCellRenderer[groupColumns.size()];
        rendererPanels = new JPanel[groupColumns.size()];
        columnIndices = new LinkedHashMap<>();
        expandIcons = new JLabel[groupColumns.size()];
        childCountLabels = new JLabel[groupColumns.size()];
        rendererComponents = new Component[groupColumns.size()];
        for (int i = 0; i < groupColumns.size(); i++) {
            OutlineColumnSettings column = groupColumns.get(i);
            columnIndices.put(column.getField(), i);
            JPanel panel = createPanel(i);
            add(panel);
            if (resultSet != null) {
                TableCellRenderer r = column.getRenderer();
                RenderersRegistry.bindRenderer(r, column.getField(), column.getField().getEntity(), resultSet);
                renderers[i] = r;
            } else {
                renderers[i] = new DefaultTableCellRenderer();
            }
        }
        // Runs last because the header reads the field names from the freshly filled
        // columnIndices.
        headerRenderer.init();
    }

    /**
     * Builds one column cell: the icon and count sit at the leading edge and the delegate in the
     * centre. A filler at the trailing edge, one pixel wide with a line border, draws the column
     * separator. The method also stores the labels and the renderer panel in the arrays at the
     * given index.
     */
    private JPanel createPanel(int column) {
        JPanel panelWithBorder = new JPanel(new BorderLayout());
        JPanel rendererPanel = new JPanel(new GridLayout());
        panelWithBorder.setBackground(BACKGROUND_COLOR);
        rendererPanel.setBackground(BACKGROUND_COLOR);
        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.setBackground(BACKGROUND_COLOR);
        expandIcons[column] = new JLabel();
        expandIcons[column].setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        leftPanel.add(expandIcons[column], BorderLayout.LINE_START);
        childCountLabels[column] = new JLabel();
        leftPanel.add(childCountLabels[column], BorderLayout.LINE_END);
        panelWithBorder.add(leftPanel, BorderLayout.LINE_START);
        panelWithBorder.add(rendererPanel, BorderLayout.CENTER);
        Box.Filler borderFiller = new Box.Filler(new Dimension(1, 0), new Dimension(1, 0), new Dimension(1, Integer.MAX_VALUE));
        borderFiller.setBorder(new LineBorder(BORDER_COLOR, 1));
        panelWithBorder.add(borderFiller, BorderLayout.LINE_END);
        rendererPanels[column] = rendererPanel;
        return panelWithBorder;
    }

    private HeaderRenderer headerRenderer = new HeaderRenderer();

    public TableCellRenderer getHeaderRenderer() {
        return headerRenderer;
    }

    /**
     * Resolves the point against this panel's current layout. The path's depth picks the panel:
     * root plus one group is two elements, which gives panel 0. The method is true only when the
     * hit component is that panel's expand icon label.
     */
    public boolean isExpandRequest(TreePath path, Point coordinatesWithinCell) {
        Component clickedComponent = findComponentAt(coordinatesWithinCell);
        int column = path.getPathCount() - 2;
        return clickedComponent == expandIcons[column];
    }

    /**
     * Header for the tree column: one raised-bevel label per grouping field, in grouping order,
     * returned as is for every header cell.
     */
    private class HeaderRenderer extends JPanel implements TableCellRenderer {
        public HeaderRenderer() {
            setLayout(new GridLayout());
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            return this;
        }

        private void init() {
            removeAll();
            setBackground(HEADER_BACKGROUND_COLOR);
            for (DFField field : columnIndices.keySet()) {
                JLabel label = new JLabel(field.getName());
                label.setBorder(BorderFactory.createRaisedBevelBorder());
                label.setBackground(HEADER_BACKGROUND_COLOR);
                label.setDoubleBuffered(false);
                add(label);
            }
        }
    }

    /**
     * Placeholder icon that paints nothing but reports the expanded icon's width and height.
     */
    private static final Icon HIDDEN_ICON = new Icon() {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return EXPANDED_ICON.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return EXPANDED_ICON.getIconHeight();
        }
    };
}
