/*
 * Node of the grouped outline tree, giving its key, parent group and root.
 */
package com.im.ijc.widgets.outline.datamodel;

public interface VTreeNode {

    public boolean isLeaf();

    public VTreeNodeGroup getParent();

    public VTreeNodeRoot getRoot();

    public Comparable<?> getKey();
}
