/* Stand-in for the host application's data request API (not available): written from this project's callers. */
package com.chemaxon.ijc.commons.datarequest.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** What a consumer asks for: per entity, the fields and the row ids. */
public final class RelationalDataRequest {

    private final Map<String, Set<String>> fieldIds = new LinkedHashMap<>();
    private final Map<String, Set<Comparable<?>>> ids = new LinkedHashMap<>();

    public RelationalDataRequest() {
    }

    /** Adds fields and ids of an entity; repeated calls for one entity merge. */
    public void add(String entityId, Collection<String> fieldIdsToAdd, Collection<? extends Comparable<?>> idsToAdd) {
        fieldIds.computeIfAbsent(entityId, k -> new LinkedHashSet<String>()).addAll(fieldIdsToAdd);
        ids.computeIfAbsent(entityId, k -> new LinkedHashSet<Comparable<?>>()).addAll(idsToAdd);
    }

    public Set<String> getEntityIds() {
        return Collections.unmodifiableSet(fieldIds.keySet());
    }

    public Set<String> getFieldIds(String entityId) {
        Set<String> s = fieldIds.get(entityId);
        return s == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(s);
    }

    public Set<Comparable<?>> getIds(String entityId) {
        Set<Comparable<?>> s = ids.get(entityId);
        return s == null ? Collections.<Comparable<?>>emptySet() : Collections.unmodifiableSet(s);
    }

    @Override
    public String toString() {
        return "RelationalDataRequest[fields=" + fieldIds + ", ids=" + ids + "]";
    }
}
