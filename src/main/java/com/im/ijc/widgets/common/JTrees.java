package com.im.ijc.widgets.common;

import javax.swing.tree.TreePath;

/**
 * Static utility methods pertaining to {@link javax.swing.JTree} objects.
 */
public final class JTrees {

    private JTrees() {
    }

    /**
     * Elements are given from the root down to the node, root first.
     */
    public static TreePath pathFor(Object... path) {
        return new TreePath(path);
    }
}
