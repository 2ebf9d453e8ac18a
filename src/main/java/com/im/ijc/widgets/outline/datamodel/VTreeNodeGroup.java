/*
 * Models a group node in the outline tree whose children are kept sorted by key, so that lookups,
 * inserts and removals all find a child by binary search with BY_KEY rather than by identity.
 * Child groups are made through createChildGroup, which links them to this group as parent one
 * level deeper, and leaves are added with insert. LeafIterator walks the subtree depth first,
 * using a stack of child iterators, and yields only leaves. DummyNode is a key-only probe for
 * those searches.
 */
package com.im.ijc.widgets.outline.datamodel;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class VTreeNodeGroup implements VTreeNode, Iterable<VTreeNode> {
    private final Comparable<?> key;
    private final DFField field;
    private final int depth;
    /**
     * Kept sorted by BY_KEY at all times; every binary search in this class depends on that order.
     */
    private final List<VTreeNode> children = Lists.newArrayList();
    /**
     * Orders nodes by key in natural order with null first, so the keys of siblings must be
     * mutually comparable.
     */
    private static final Comparator<VTreeNode> BY_KEY = new Comparator<VTreeNode>() {

        @Override
        public int compare(VTreeNode o1, VTreeNode o2) {
            Comparable k1 = o1.getKey();
            Comparable k2 = o2.getKey();

            return ComparisonChain.start().compare(k1, k2, Ordering.natural().nullsFirst()).result();
        }
    };
    private final VTreeNodeGroup parent;

    VTreeNodeGroup(VTreeNodeGroup parent, Comparable<?> key, DFField field, final int depth, int index) {
        this.parent = parent;
        this.key = key;
        this.field = field;
        this.depth = depth;
    }

    @Override
    public Comparable<?> getKey() {
        return key;
    }

    public VTreeNode getChild(int idx) {
        return children.get(idx);
    }

    public int getSize() {
        return children.size();
    }

    int getIndexOfChild(VTreeNode child) {
        return children.indexOf(child);
    }

    public Collection<VTreeNode> getChildren() {
        return Collections.<VTreeNode>unmodifiableList(children);
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    /**
     * A binary search returns -(insertion point) - 1 for a missing key, so -childIndex - 1
     * recovers the slot: with child keys [1, 5] and new key 3 the search yields -2 and the group
     * goes in at index 1. An existing key makes the check throw IllegalArgumentException.
     */
    VTreeNodeGroup createChildGroup(Comparable<?> groupValue, DFField _field) {
        VTreeNodeGroup child = new VTreeNodeGroup(this, groupValue, _field, depth + 1, getSize());
        int childIndex = Collections.binarySearch(children, child, BY_KEY);
        Preconditions.checkArgument(childIndex < 0, "The group already exists.");
        children.add(-childIndex - 1, child);
        return child;
    }

    /**
     * Probes with a DummyNode that carries only the key, since BY_KEY reads nothing else; absent
     * is returned when no child has that key.
     */
    Optional<VTreeNodeGroup> getChildGroup(Comparable<?> groupValue) {
        int childIndex = Collections.binarySearch(children, new DummyNode(groupValue), BY_KEY);
        if (childIndex < 0) {
            return Optional.absent();
        }
        return Optional.<VTreeNodeGroup>of((VTreeNodeGroup) children.get(childIndex));
    }

    @Override
    public String toString() {
        StringBuilder name = new StringBuilder();

        // The field name prefix appears only for integer fields, giving for example "count: 3 (2)"
        // for key 3 with two children; other groups show just the key and the child count.
        if (DFFields.isInteger(field)) {
            name.append(field.getName());
            name.append(": ");
        }
        name.append(key);
        name.append(" (");
        name.append(getSize());
        name.append(")");

        return name.toString();
    }

    @Override
    public VTreeNodeGroup getParent() {
        return parent;
    }

    /**
     * A leaf whose key already appears among the children is not added and no error is raised;
     * otherwise it goes in at its sorted position. A null leaf throws NullPointerException.
     */
    void insert(VTreeNodeLeaf leaf) {
        int childIndex = Collections.binarySearch(children, Preconditions.checkNotNull(leaf), BY_KEY);
        if (childIndex < 0) {
            children.add(-childIndex - 1, leaf);
        }
    }

    /**
     * Matches by key, not identity, and returns the index the node held; a key that is not present
     * throws IllegalStateException.
     */
    int remove(VTreeNode node) {
        int childIndex = Collections.binarySearch(children, node, BY_KEY);
        if (childIndex >= 0) {
            children.remove(childIndex);
            return childIndex;
        } else {
            throw new IllegalStateException("Node " + node + " not found");
        }
    }

    /**
     * Walks up the parent chain until VTreeNodeRoot, which returns itself; a group with no parent
     * yields null.
     */
    @Override
    public VTreeNodeRoot getRoot() {
        return parent == null ? null : parent.getRoot();
    }

    public DFField getField() {
        return field;
    }

    @Override
    public Iterator<VTreeNode> iterator() {
        // The unmodifiable view keeps iteration from disturbing the sorted order.
        return Collections.unmodifiableList(children).iterator();
    }

    public Iterator<VTreeNodeLeaf> leafIterator() {
        return new LeafIterator(this);
    }

    private static class LeafIterator implements Iterator<VTreeNodeLeaf> {

        /**
         * The top of the stack is the iterator of the group being walked, and the bottom one
         * belongs to the starting group.
         */
        private final ArrayList<Iterator<VTreeNode>> stack;
        /**
         * The leaf to return next, fetched ahead so that hasNext needs no lookahead; null means
         * the walk is exhausted.
         */
        private VTreeNodeLeaf next;

        public LeafIterator(VTreeNodeGroup g) {
            stack = Lists.newArrayList(Collections.singleton(g.iterator()));
            next = getNext();
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public VTreeNodeLeaf next() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            VTreeNodeLeaf toReturn = next;
            next = getNext();
            return toReturn;
        }

        /**
         * An exhausted iterator is popped and the walk resumes in its parent, and the walk ends
         * only when the bottom iterator is exhausted. A group child pushes its own iterator, so
         * leaves come out depth first: for children [A{x, y}, z] the order is x, y, z.
         */
        private VTreeNodeLeaf getNext() {
            Iterator<VTreeNode> iterator = stack.get(stack.size() - 1);
            if (!iterator.hasNext()) {
                if (stack.size() == 1) {
                    return null;
                }
                stack.remove(stack.size() - 1);
                return getNext();
            }
            VTreeNode value = iterator.next();
            if (value instanceof VTreeNodeLeaf) {
                return Preconditions.checkNotNull((VTreeNodeLeaf) value);
            } else if (value instanceof VTreeNodeGroup) {
                stack.add(((VTreeNodeGroup) value).iterator());
                return getNext();
            }
            throw new IllegalStateException("Unexpected node type.");
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not supported.");
        }
    }

    /**
     * Only getKey is meant to be called, as the search probe for BY_KEY; every other method
     * throws.
     */
    private static class DummyNode implements VTreeNode {

        private final Comparable key;

        public DummyNode(Comparable key) {
            this.key = key;
        }

        @Override
        public boolean isLeaf() {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public VTreeNodeGroup getParent() {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public VTreeNodeRoot getRoot() {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public Comparable<?> getKey() {
            return key;
        }
    }
}
