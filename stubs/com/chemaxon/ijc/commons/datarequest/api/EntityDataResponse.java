/* Stand-in for the host application's data request API (not available): written from this project's callers. */
package com.chemaxon.ijc.commons.datarequest.api;

/** The rows of one entity answering a data request. */
public final class EntityDataResponse {

    private final Entity entity;
    private final RelationalData data;

    public EntityDataResponse(Entity entity, RelationalData data) {
        this.entity = entity;
        this.data = data;
    }

    public Entity getEntity() {
        return entity;
    }

    public RelationalData getData() {
        return data;
    }
}
