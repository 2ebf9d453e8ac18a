/*
 * Yields one field's values for each leaf under a group, in the depth-first leaf order of the
 * group, by looking each leaf's key up in a map of rows keyed by leaf key. The constructor
 * requires that the field's class is assignable to the requested type and that the map's keys are
 * exactly the leaf keys of the group.
 */
package com.im.ijc.widgets.outline.datamodel;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFField;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ValueIterator<T> implements Iterator<T> {

    private final Iterator<VTreeNodeLeaf> delegate;
    private final String fieldId;
    private final Map<Comparable<?>, Map<String, Object>> data;

    public ValueIterator(VTreeNodeGroup group, DFField field, Map<Comparable<?>, Map<String, Object>> data, Class<T> valuesType) {
        Preconditions.checkArgument(valuesType.isAssignableFrom(field.getFieldClass()));
        Set<Comparable<?>> expectedIds = new HashSet<Comparable<?>>(Lists.newArrayList(findGroupIds(group)));
        // With leaves keyed 7 and 9, the data must have exactly the keys {7, 9}; an extra or a
        // missing key throws IllegalArgumentException.
        Preconditions.checkArgument(expectedIds.equals(data.keySet()));
        this.delegate = group.leafIterator();
        this.fieldId = field.getId();
        this.data = data;
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public T next() {
        VTreeNodeLeaf node = delegate.next();
        Map<String, Object> row = data.get(node.getKey());
        return (T) row.get(fieldId);
    }

    @Override
    public void remove() {
        // The leaf iterator rejects removal with UnsupportedOperationException.
        delegate.remove();
    }

    /**
     * Lazy view of the leaf keys that reads the group's children only as it advances.
     */
    public static Iterator<Comparable<?>> findGroupIds(VTreeNodeGroup group) {
        return Iterators.transform(group.leafIterator(), new Function<VTreeNodeLeaf, Comparable<?>>() {

            @Override
            public Comparable<?> apply(VTreeNodeLeaf f) {
                return f.getKey();
            }
        });
    }
}
