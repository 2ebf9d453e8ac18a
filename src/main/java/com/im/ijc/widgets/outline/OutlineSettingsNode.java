/*
 * Builds the node tree for editing an outline's settings: a root with two container nodes, one for
 * group columns and one for table columns, each holding a node per column setting. The containers
 * and the column nodes sit in Index.ArrayChildren, so users can reorder them. getSettings then
 * reads the node order back into OutlineSettings. Property sheets on the root and containers show
 * the outline's properties, and each column node shows its column and renderer properties.
 */
package com.im.ijc.widgets.outline;

import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFField;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.widgets.table.CalculableCellRenderer;
import com.im.ijc.widgets.table.FieldSettingsNode;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.table.TableCellRenderer;

import org.openide.actions.MoveDownAction;
import org.openide.actions.MoveUpAction;
import org.openide.actions.ReorderAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Index;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

final class OutlineSettingsNode extends AbstractNode implements FieldSettingsNode.FieldSettingsNodeParent {

    /**
     * Wraps an already escaped column name in grey text for columns that are not visible.
     */
    private final static MessageFormat INVISIBLE_COLUMN_HTML_NAME = new MessageFormat("<font color=\"#999999\">{0}</font>");
    private static final String TABLE_SETTINGS_NODE = "com/im/ijc/widgets/table/resources/TableNodeSettings.png";
    private final OutlineSettings outlineSettings;
    private final ColumnContainerNode groupColumns;
    private final ColumnContainerNode tableColumns;

    static OutlineSettingsNode create(OutlineWidget outline) {
        OutlineSettings settings = outline.getWidgetSettings();
        CFClassifier classifier = outline.getForm().getClassifier();
        // Each column node is built from the field held by its setting, so that field is what
        // getChildNodeForField compares against.
        TableNodeChildren gcChildren = createChildren(settings.getGroupColumns(), classifier);
        TableNodeChildren tcChildren = createChildren(settings.getColumns(), classifier);
        // Each container's lookup holds its children, which as Index.ArrayChildren act as the
        // Index that reorder and move actions look up.
        ColumnContainerNode groupColumns = new ColumnContainerNode(settings, gcChildren, Lookups.singleton(gcChildren));
        ColumnContainerNode tableColumns = new ColumnContainerNode(settings, tcChildren, Lookups.singleton(tcChildren));
        groupColumns.setName(NbBundle.getMessage(OutlineSettingsNode.class, "OutlineWidget.groupFields"));
        tableColumns.setName(NbBundle.getMessage(OutlineSettingsNode.class, "OutlineWidget.tableFields"));
        groupColumns.setIconBaseWithExtension("com/im/ijc/widgets/resources/outline.png");
        tableColumns.setIconBaseWithExtension(TABLE_SETTINGS_NODE);
        //Indexed children, so that the order of the nodes can be changed.
        final Index.ArrayChildren children = new Index.ArrayChildren();
        // Group columns must be added first and table columns second, because the constructor
        // reads them back by index 0 and 1.
        children.add(new Node[]{groupColumns, tableColumns});
        return new OutlineSettingsNode(settings, children);
    }

    private OutlineSettingsNode(OutlineSettings outlineSettings, Children children) {
        super(children, Lookups.singleton(children));
        this.outlineSettings = outlineSettings;
        // These casts depend on create having placed exactly two ColumnContainerNode children in
        // that order.
        this.groupColumns = (ColumnContainerNode) children.getNodeAt(0);
        this.tableColumns = (ColumnContainerNode) children.getNodeAt(1);
        setName(NbBundle.getMessage(OutlineSettingsNode.class, "NAME_outlineSettings"));
        setIconBaseWithExtension(TABLE_SETTINGS_NODE);
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = super.createSheet();
        return addOutlineProperties(sheet, outlineSettings);
    }

    @Override
    public Action[] getActions(boolean context) {
        // The only action reorders the two container nodes under this root.
        return new SystemAction[]{
                    SystemAction.get(ReorderAction.class)};
    }

    @Override
    public Node getChildNodeForField(DFField field) {
        // Only table columns are searched; a field used only as a group column yields whatever the
        // table container returns, possibly null.
        return tableColumns.getChildNodeForField(field);
    }

    //Ensure we pass real outline columns and not the children.
    OutlineSettings getSettings() {
        // The current child order becomes the column order. setGroupColumns also marks every group
        // column visible, and both setters rebuild the widget's column lists.
        outlineSettings.setGroupColumns(getColumnSettings(groupColumns));
        outlineSettings.setColumns(getColumnSettings(tableColumns));
        return outlineSettings;
    }

    private List<OutlineColumnSettings> getColumnSettings(ColumnContainerNode container) {
        List<OutlineColumnSettings> columns = new ArrayList<>();
        for (Node n : container.getChildren().getNodes()) {
            // Each child is cast to ColumnSettingsNode, which holds for every child made by
            // createChildren.
            columns.add(((ColumnSettingsNode) n).columnSettings);
        }
        return columns;
    }

    private static TableNodeChildren createChildren(List<? extends OutlineColumnSettings> columns, CFClassifier classifier) {
        List<ColumnSettingsNode> rows = Lists.newArrayList();
        for (OutlineColumnSettings column : columns) {
            rows.add(new ColumnSettingsNode(column.getField(), classifier, column));
        }
        return new TableNodeChildren(rows);
    }

    private static Sheet addOutlineProperties(Sheet existing, OutlineSettings outlineSettings) {
        Sheet.Set ps = new Sheet.Set();
        ps.setName("outlineProperties");
        ps.setDisplayName(NbBundle.getMessage(OutlineSettingsNode.class, "NAME_Outline_properties"));
        // The root and both containers call this, so each shows the same outline property set over
        // the same settings object.
        FieldSettingsNode.addPropsToSheetSet(ps, outlineSettings, false);
        existing.put(ps);
        return existing;
    }

    private static class TableNodeChildren extends Index.ArrayChildren {

        /**
         * Index.ArrayChildren lets the move up and move down actions of the column nodes change
         * the order.
         */
        TableNodeChildren(List<ColumnSettingsNode> cols) {
            add(cols.toArray(new Node[cols.size()]));
        }
    }

    private static class ColumnContainerNode extends AbstractNode implements FieldSettingsNode.FieldSettingsNodeParent {

        private final OutlineSettings settings;

        public ColumnContainerNode(OutlineSettings settings, Children children, Lookup lookup) {
            super(children, lookup);
            this.settings = settings;
        }

        @Override
        public Node getChildNodeForField(DFField field) {
            final Node[] allNodes = getChildren().getNodes();
            for (Node n : allNodes) {
                // Only FieldSettingsNode children are compared, by equals on their field. The
                // first match wins, and null is returned when nothing matches.
                if (n instanceof FieldSettingsNode && field.equals(((FieldSettingsNode) n).getField())) {
                    return n;
                }
            }
            return null;
        }

        @Override
        protected Sheet createSheet() {
            Sheet sheet = super.createSheet();
            return addOutlineProperties(sheet, settings);
        }
    }

    static class ColumnSettingsNode extends FieldSettingsNode {

        /**
         * This is the same settings object stored in OutlineSettings, so edits in this node's
         * sheet act on it directly, and getColumnSettings returns it unchanged.
         */
        private final OutlineColumnSettings columnSettings;

        ColumnSettingsNode(DFField field, CFClassifier classifier, OutlineColumnSettings columnSettings) {
            super(field, classifier);
            this.columnSettings = columnSettings;
        }

        @Override
        public Action[] getActions(boolean popup) {
            return new Action[]{
                        SystemAction.get(MoveUpAction.class),
                        SystemAction.get(MoveDownAction.class)};
        }

        @Override
        protected Sheet createSheet() {
            Sheet sheet = super.createSheet();
            Sheet.Set ps = new Sheet.Set();
            ps.setName("columnProperties");
            ps.setDisplayName(NbBundle.getMessage(OutlineSettingsNode.class, "NAME_Field_properties"));
            addPropsToSheetSet(ps, columnSettings, false);
            sheet.put(ps);
            // The renderer set is built from the column's current renderer at the time the sheet
            // is created.
            sheet.put(createRendererSheetSet(columnSettings.getRenderer()));
            return sheet;
        }

        @Override
        protected TableCellRenderer getRendererImpl() {
            TableCellRenderer cellRenderer = columnSettings.getRenderer();
            // A calculable renderer is unwrapped, so the base class works with its extra renderer
            // rather than the wrapper.
            if (cellRenderer instanceof CalculableCellRenderer) {
                cellRenderer = ((CalculableCellRenderer) cellRenderer).getExtraRenderer();
            }
            return cellRenderer;
        }

        @Override
        public void replaceRendererProps() {
            // Drops the set named cellProperties and puts in a newly built renderer set, so the
            // sheet follows a renderer that has changed since creation.
            this.getSheet().remove("cellProperties");
            this.getSheet().put(createRendererSheetSet(columnSettings.getRenderer()));

        }

        @Override
        public String getHtmlDisplayName() {
            // The display name is escaped for HTML first. An invisible column named Mass then
            // renders as <font color="#999999">Mass</font>.
            String n = IJCCoreUtils.formatStringForHtmlOutput(getDisplayName());
            if (!columnSettings.isVisible()) {
                n = INVISIBLE_COLUMN_HTML_NAME.format(new Object[]{n});
            }
            return n;
        }
    }
}
