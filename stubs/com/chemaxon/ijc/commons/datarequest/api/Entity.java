/* Stand-in for the host application's data request API (not available): written from this project's callers. */
package com.chemaxon.ijc.commons.datarequest.api;

/** An entity of a data request tree, equal by id. */
public final class Entity {

    private final String id;
    private final String name;

    public Entity(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Entity && id.equals(((Entity) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
