/*
 * Marks the top of the tree: a group with no parent, key "/", no field and depth 0, which keeps
 * its VertexTreeModel and ends every getRoot lookup at itself.
 */
package com.im.ijc.widgets.outline.datamodel;

public final class VTreeNodeRoot extends VTreeNodeGroup {
    private final VertexTreeModel treeModel;

    VTreeNodeRoot(VertexTreeModel treeModel) {
        super(null, "/", null, 0, 0);
        this.treeModel = treeModel;
    }

    @Override
    public String toString() {
        return "/";
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    public VertexTreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public VTreeNodeRoot getRoot() {
        return this;
    }
}
