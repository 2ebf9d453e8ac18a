/* Stand-in for the host application's data framework UI library (not available): written from this project's callers. */
package com.chemaxon.df.ui.util;

import com.im.df.api.ddl.DFItem;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/** Shows data framework items in a tree by name. */
public class DFObjectTreeCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        Object object = resolveTreeNodeObject(value);
        return super.getTreeCellRendererComponent(tree, resolveObjectDisplayName(object), sel, expanded, leaf, row, hasFocus);
    }

    /** The user object of a tree node, or the value itself. */
    public Object resolveTreeNodeObject(Object value) {
        return value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
    }

    public String resolveObjectDisplayName(Object object) {
        if (object == null) {
            return "";
        }
        return object instanceof DFItem ? ((DFItem) object).getName() : object.toString();
    }
}
