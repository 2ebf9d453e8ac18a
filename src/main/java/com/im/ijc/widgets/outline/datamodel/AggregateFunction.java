/*
 * Contract for folding an iterator of values into a single aggregate result.
 */
package com.im.ijc.widgets.outline.datamodel;

import java.util.Iterator;

public interface AggregateFunction<T> {
    Object getAggregate(Iterator<T> iterator);

    Class<T> getDataType();

    @Override
    public String toString();
}
