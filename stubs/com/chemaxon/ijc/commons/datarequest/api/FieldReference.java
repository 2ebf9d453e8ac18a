/* Stand-in for the host application's data request API (not available): written from this project's callers. */
package com.chemaxon.ijc.commons.datarequest.api;

import java.util.Objects;

/** Reference to a field by entity id and field id. */
public final class FieldReference {

    private final String entityId;
    private final String fieldId;

    public FieldReference(String entityId, String fieldId) {
        this.entityId = entityId;
        this.fieldId = fieldId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFieldId() {
        return fieldId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FieldReference && Objects.equals(entityId, ((FieldReference) o).entityId)
                && Objects.equals(fieldId, ((FieldReference) o).fieldId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId, fieldId);
    }

    @Override
    public String toString() {
        return entityId + "." + fieldId;
    }
}
