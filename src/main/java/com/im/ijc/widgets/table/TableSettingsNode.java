/*
 * Builds the settings node tree for a table widget: a root node whose sheet holds table-wide
 * properties, with one ColSettingsNode child per column from the column model. Column nodes show
 * the column properties plus the settings of the column's renderer, and getChildNodeForField finds
 * a column node by its field. Neither node offers context actions.
 */
package com.im.ijc.widgets.table;

import com.google.common.annotations.VisibleForTesting;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.table.TableCellRenderer;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Index;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.util.NbBundle;

public class TableSettingsNode extends AbstractNode implements FieldSettingsNode.FieldSettingsNodeParent {

    private final WBTable table;

    public TableSettingsNode(WBTable table) {
        // Java requires the super call first, so the children are built from the argument before
        // the table field is set.
        super(createChildren(table));
        this.table = table;
        setName(getMessage("NAME_tableSettings"));
        setIconBaseWithExtension("com/im/ijc/widgets/table/resources/TableNodeSettings.png");
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = super.createSheet();
        Sheet.Set ps = new Sheet.Set();
        ps.setName("tableProperties");
        ps.setDisplayName(getMessage("NAME_Table_properties"));
        FieldSettingsNode.addPropsToSheetSet(ps, table, false);
        sheet.put(ps);
        return sheet;
    }

    @Override
    public Node getChildNodeForField(DFField field) {
        // Linear scan over the children matching fields with equals; returns null when no column
        // node holds the field, and field must be non-null since equals is called on it.
        Node[] allNodes = getChildren().getNodes();
        for(Node n: allNodes) {
            if(n instanceof FieldSettingsNode) {
                if(field.equals(((FieldSettingsNode)n).getField())) {
                    return n;
                }
            }
        }
        return null;
    }

    private static Children createChildren(WBTable table) {
        List<ColSettingsNode> cols = new ArrayList<>();
        for (WBTableColumn col : table.getColumnModel().getAllColumns()) {
            cols.add(new ColSettingsNode(col));
        }
        // Index.ArrayChildren keeps the column nodes in a list that the NetBeans Index support can
        // reorder.
        Children children = new Index.ArrayChildren();
        children.add(cols.toArray(new Node[cols.size()]));
        return children;
    }

    @Override
    public Action[] getActions(boolean context) {
        // An empty array leaves the node without context-menu actions.
        return new Action[]{};
    }

    @VisibleForTesting
    public static class ColSettingsNode extends FieldSettingsNode {

        private final WBTableColumn tc;

        public ColSettingsNode(WBTableColumn tc) {
            // The field comes from the column, the classifier from the form that owns the column's
            // table widget.
            super(tc.getField(), tc.getModel().getTable().getWidget().getForm().getClassifier());
            this.tc = tc;
        }

        @Override
        protected Sheet createSheet() {
            Sheet sheet = super.createSheet();
            Sheet.Set ps = new Sheet.Set();
            ps.setName("columnProperties");
            ps.setDisplayName(TableSettingsNode.getMessage("NAME_Column_properties"));
            addPropsToSheetSet(ps, tc, false);
            sheet.put(ps);
            // The renderer set follows the column set and is built from the unwrapped renderer.
            sheet.put(createRendererSheetSet(getRendererImpl()));
            return sheet;
        }

        @Override
        protected TableCellRenderer getRendererImpl() {
            // A calculated field's renderer is a CalculableCellRenderer wrapper; the wrapped
            // renderer is returned so its own settings are edited.
            TableCellRenderer cellRenderer = tc.getCellRenderer();
            if(cellRenderer instanceof CalculableCellRenderer) {
                cellRenderer = ((CalculableCellRenderer)cellRenderer).getExtraRenderer();
            }
            return cellRenderer;
        }

        @Override
        public void replaceRendererProps() {
            // Drops the set held under "cellProperties" and puts one built for the current
            // renderer, so the sheet follows a renderer change.
            getSheet().remove("cellProperties");
            getSheet().put(createRendererSheetSet(getRendererImpl()));
        }

        @Override
        public String getHtmlDisplayName() {
            return IJCCoreUtils.formatStringForHtmlOutput(getDisplayName());
        }
        
        @Override
        public String getDisplayName() {
            // Combines the field with the inherited name through DFFieldsUtils.getGroupedName.
            return DFFieldsUtils.getGroupedName(field, super.getDisplayName());
        }

        @Override
        public Action[] getActions(boolean context) {
            return new Action[]{};
        }

    }

    /**
     * Looks up key in this package's resource bundle, substituting params.
     */
    private static String getMessage(String key, Object... params) {
        return NbBundle.getMessage(TableSettingsNode.class, key, params);
    }

}
