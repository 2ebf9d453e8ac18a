/*
 * Represents one row in the grouped outline tree as a key plus a link to its group; the group
 * changes through setParent, and the root is found by asking the parent.
 */
package com.im.ijc.widgets.outline.datamodel;

/**
 * Leaf of the grouped tree: one row, keyed by its row id. It keeps no row values (the row model
 * fetches them per cell) and moves to another group when its group values change. Equality is
 * identity, like the groups: each id has one leaf at a time.
 */
public final class VTreeNodeLeaf implements VTreeNode {

    private final Comparable<?> key;

    /**
     * Volatile so a parent set through setParent is seen by threads that read it later.
     */
    private volatile VTreeNodeGroup parent;

    /**
     * @param cache not kept: the callers pass null, row values are fetched by the row model
     */
    VTreeNodeLeaf(VTreeNodeGroup parent, DataCache cache, Comparable<?> key) {
        this.parent = parent;
        this.key = key;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public VTreeNodeGroup getParent() {
        return parent;
    }

    void setParent(VTreeNodeGroup parent) {
        this.parent = parent;
    }

    @Override
    public VTreeNodeRoot getRoot() {
        // A leaf without a group has no root, so this returns null.
        return parent == null ? null : parent.getRoot();
    }

    @Override
    public Comparable<?> getKey() {
        return key;
    }

    @Override
    public String toString() {
        return String.valueOf(key);
    }
}
