/* Stand-in for the host application's data request API (not available): written from this project's callers. */
package com.chemaxon.ijc.commons.datarequest.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Collects the entity responses of one data request for a set of vertices. */
public final class MultiEntityDataResponse {

    private final DataTree dataTree;
    private final Set<Vertex> vertices;
    private final List<EntityDataResponse> responses = new ArrayList<>();

    public MultiEntityDataResponse(DataTree dataTree, Set<Vertex> vertices) {
        this.dataTree = dataTree;
        this.vertices = vertices;
    }

    /** The given vertices together with all their ancestors up to the root. */
    public Iterable<Vertex> getTransitiveVertices() {
        Set<Vertex> result = new LinkedHashSet<>();
        for (Vertex v : vertices) {
            for (Vertex p = v; p != null; p = p.getParent()) {
                result.add(p);
            }
        }
        return result;
    }

    public void add(EntityDataResponse response) {
        responses.add(response);
    }

    public boolean hasSomeEntities() {
        return !responses.isEmpty();
    }

    /** All rows of all responses in one data set; row ids are unique across entities. */
    public RelationalData merge() {
        RelationalData merged = new RelationalData();
        for (EntityDataResponse r : responses) {
            for (RelationalData.Row row : r.getData().rows()) {
                java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
                for (String f : row.fieldIds()) {
                    values.put(f, row.value(f));
                }
                merged.put(row.getId(), values);
            }
        }
        return merged;
    }
}
