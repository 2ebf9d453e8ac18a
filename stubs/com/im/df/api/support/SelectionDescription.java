/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import javax.swing.ListSelectionModel;

/**
 * The selected rows of a vertex state as sorted row indexes, with a sub-selection (a subset of
 * the selection, also absolute indexes). Immutable; iterates the selected indexes in order.
 */
public final class SelectionDescription implements Iterable<Integer> {

    public static final SelectionDescription EMPTY = new SelectionDescription(Collections.<Integer>emptyList(), Collections.<Integer>emptyList());

    private final List<Integer> indexes;
    private final List<Integer> subSelection;

    private SelectionDescription(Collection<? extends Integer> indexes, Collection<? extends Integer> subSelection) {
        this.indexes = Collections.unmodifiableList(new ArrayList<>(new TreeSet<>(indexes)));
        TreeSet<Integer> sub = new TreeSet<>(subSelection);
        sub.retainAll(this.indexes);
        this.subSelection = Collections.unmodifiableList(new ArrayList<>(sub));
    }

    public static SelectionDescription create(Collection<? extends Integer> indexes) {
        return new SelectionDescription(indexes, Collections.<Integer>emptyList());
    }

    public static SelectionDescription create(int... indexes) {
        List<Integer> l = new ArrayList<>();
        for (int i : indexes) {
            l.add(i);
        }
        return create(l);
    }

    /** A selection with a sub-selection (absolute indexes within the selection). */
    public static SelectionDescription create(SelectionDescription selection, SelectionDescription subSelection) {
        return new SelectionDescription(selection.indexes, subSelection.indexes);
    }

    /** The rows selected in the list selection model, with a sub-selection (absolute indexes). */
    public static SelectionDescription create(ListSelectionModel model, SelectionDescription subSelection) {
        return new SelectionDescription(selectedIndexes(model), subSelection.indexes);
    }

    /** The rows selected in either; the sub-selections are joined too. */
    public static SelectionDescription union(SelectionDescription a, SelectionDescription b) {
        TreeSet<Integer> indexes = new TreeSet<>(a.indexes);
        indexes.addAll(b.indexes);
        TreeSet<Integer> sub = new TreeSet<>(a.subSelection);
        sub.addAll(b.subSelection);
        return new SelectionDescription(indexes, sub);
    }

    /** The rows of {@code a} that are not in {@code b} (its sub-selection likewise). */
    public static SelectionDescription complement(SelectionDescription a, SelectionDescription b) {
        TreeSet<Integer> indexes = new TreeSet<>(a.indexes);
        indexes.removeAll(b.indexes);
        return new SelectionDescription(indexes, a.subSelection);
    }

    /**
     * Turns positions within the selection (0 = its first selected row) into absolute row
     * indexes; positions outside the selection are dropped.
     */
    public static SelectionDescription convertToAbsoluteSubSelection(SelectionDescription selection, Collection<? extends Integer> relative) {
        List<Integer> absolute = new ArrayList<>();
        for (Integer r : relative) {
            if (r != null && r >= 0 && r < selection.indexes.size()) {
                absolute.add(selection.indexes.get(r));
            }
        }
        return create(absolute);
    }

    /** As above, with the positions selected in the list selection model. */
    public static SelectionDescription convertToAbsoluteSubSelection(SelectionDescription selection, ListSelectionModel relative) {
        return convertToAbsoluteSubSelection(selection, selectedIndexes(relative));
    }

    private static List<Integer> selectedIndexes(ListSelectionModel model) {
        List<Integer> result = new ArrayList<>();
        if (!model.isSelectionEmpty()) {
            for (int i = model.getMinSelectionIndex(); i <= model.getMaxSelectionIndex(); i++) {
                if (model.isSelectedIndex(i)) {
                    result.add(i);
                }
            }
        }
        return result;
    }

    public List<Integer> getIndexes() {
        return indexes;
    }

    public boolean isEmpty() {
        return indexes.isEmpty();
    }

    public boolean isSelected(int index) {
        return Collections.binarySearch(indexes, index) >= 0;
    }

    public boolean isSelectedIndex(int index) {
        return isSelected(index);
    }

    /** -1 when empty. */
    public int getMinSelectionIndex() {
        return indexes.isEmpty() ? -1 : indexes.get(0);
    }

    /** -1 when empty. */
    public int getMaxSelectionIndex() {
        return indexes.isEmpty() ? -1 : indexes.get(indexes.size() - 1);
    }

    public boolean isSingleRow() {
        return indexes.size() == 1;
    }

    public int getSelectedRowsCount() {
        return indexes.size();
    }

    /** The sub-selection as absolute indexes. */
    public SelectionDescription getSubSelection() {
        return create(subSelection);
    }

    /** The sub-selection as positions within this selection. */
    public SelectionDescription getRelativeSubSelection() {
        List<Integer> rel = new ArrayList<>();
        for (Integer i : subSelection) {
            rel.add(indexes.indexOf(i));
        }
        return create(rel);
    }

    @Override
    public Iterator<Integer> iterator() {
        return indexes.iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectionDescription && indexes.equals(((SelectionDescription) o).indexes)
                && subSelection.equals(((SelectionDescription) o).subSelection);
    }

    @Override
    public int hashCode() {
        return indexes.hashCode() * 31 + subSelection.hashCode();
    }

    @Override
    public String toString() {
        return "Selection" + indexes + (subSelection.isEmpty() ? "" : " sub" + subSelection);
    }
}
