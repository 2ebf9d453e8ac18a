/* Stand-in for the host application's data request API (not available): written from this project's callers. */
package com.chemaxon.ijc.commons.datarequest.api;

import java.util.ArrayList;
import java.util.List;

/** A vertex of a data request tree: an entity with its parent and child vertices. */
public final class Vertex {

    private final Entity entity;
    private final Vertex parent;
    private final List<Vertex> children = new ArrayList<>();

    public Vertex(Entity entity, Vertex parent) {
        this.entity = entity;
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public Entity getEntity() {
        return entity;
    }

    public Vertex getParent() {
        return parent;
    }

    /** Depth-first search of this subtree for the vertex of the entity, or null. */
    public Vertex findVertex(String entityId) {
        if (entity.getId().equals(entityId)) {
            return this;
        }
        for (Vertex child : children) {
            Vertex v = child.findVertex(entityId);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Vertex[" + entity + "]";
    }
}
