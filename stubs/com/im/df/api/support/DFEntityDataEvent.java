/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.support;

import com.im.df.api.ddl.DFEntity;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.EventObject;

/** Rows of an entity were added, deleted or updated. */
public class DFEntityDataEvent extends EventObject {

    private final DFEntity entity;
    private final List<? extends Comparable<?>> ids;
    private final boolean allData;

    public DFEntityDataEvent(Object source, DFEntity entity, Collection<? extends Comparable<?>> ids, boolean allData) {
        super(source);
        this.entity = entity;
        this.ids = ids == null ? null : Collections.unmodifiableList(new ArrayList<Comparable<?>>(ids));
        this.allData = allData;
    }

    public DFEntity getEntity() {
        return entity;
    }

    /** The ids of the changed rows; null when any row may have changed. */
    public List<? extends Comparable<?>> getIds() {
        return ids;
    }

    /** True when any row may have changed. */
    public boolean isAllData() {
        return allData;
    }

    /** The id field whose values {@link #getIds()} are. */
    public String getIdsFieldID() {
        return entity.getIdField().getId();
    }

    @Override
    public String toString() {
        return "DFEntityDataEvent[" + entity.getName() + ", ids=" + ids + ", all=" + allData + "]";
    }
}
