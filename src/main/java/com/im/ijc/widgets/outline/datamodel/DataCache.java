/*
 * Wraps a result set's vertex state to fetch one row's field values by id, with no progress
 * reporting.
 */
package com.im.ijc.widgets.outline.datamodel;

import com.google.common.collect.Iterables;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.dml.DFResultSet;

import java.util.Collections;
import java.util.Map;

public final class DataCache {

    private final DFResultSet.VertexState vs;

    public DataCache(DFResultSet.VertexState vs) {
        this.vs = vs;
    }

    /**
     * Returns the first map of the result, or null when the id yields no row.
     */
    public Map<String, Object> getRow(Comparable<?> id) {
        return Iterables.getFirst(vs.getData(Collections.<Comparable<?>>singletonList(id), DFEnvironmentRO.DEV_NULL).values(), null);
    }
}
