/*
 * Holds static outline helpers; expandAll walks the outline's tree model depth first, expanding
 * each non-leaf node under the given path, parent before children.
 */
package com.im.ijc.widgets.outline;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.netbeans.swing.outline.Outline;

/**
 * Helpers for {@link Outline}.
 */
final class Outlines {

    private Outlines() {
    }

    /**
     * Expands the path and every group below it.
     */
    static void expandAll(Outline outline, TreePath path) {
        outline.expandPath(path);
        TreeModel model = outline.getOutlineModel();
        Object node = path.getLastPathComponent();
        for (int i = 0; i < model.getChildCount(node); i++) {
            Object child = model.getChild(node, i);
            // Leaves are not expanded; the recursion is as deep as the subtree below the path.
            if (!model.isLeaf(child)) {
                expandAll(outline, path.pathByAddingChild(child));
            }
        }
    }
}
