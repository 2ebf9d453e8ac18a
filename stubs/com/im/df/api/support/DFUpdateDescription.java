/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.support;

import com.im.df.api.ddl.DFEntity;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** New values (by field id) for one row of an entity. */
public final class DFUpdateDescription {

    private final DFEntity entity;
    private final Comparable<?> id;
    private final Map<String, Object> values;

    private DFUpdateDescription(DFEntity entity, Comparable<?> id, Map<String, Object> values) {
        this.entity = entity;
        this.id = id;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public static DFUpdateDescription create(DFEntity entity, Comparable<?> id, Map<String, Object> values) {
        return new DFUpdateDescription(entity, id, values);
    }

    public Comparable<?> getId() {
        return id;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "Update[" + entity.getName() + " " + id + " " + values + "]";
    }
}
