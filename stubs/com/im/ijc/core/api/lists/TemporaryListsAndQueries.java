/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.lists;

import com.im.df.api.ddl.DFEntity;

import java.util.Map;
import java.util.WeakHashMap;

/** The session's temporary lists: one cherry picking list per entity. */
public final class TemporaryListsAndQueries {

    private static final Map<DFEntity, TemporaryList> CHERRY_PICKING = new WeakHashMap<>();

    private TemporaryListsAndQueries() {
    }

    /** The entity's cherry picking list, made empty on first use. */
    public static synchronized TemporaryList getCherryPickingListFor(DFEntity entity) {
        return CHERRY_PICKING.computeIfAbsent(entity, e -> new TemporaryList());
    }
}
