/* Stand-in for the host application's data request API (not available): written from this project's callers. */
package com.chemaxon.ijc.commons.datarequest.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Unmodifiable data rows. */
public final class ImmutableRelationalData {

    private ImmutableRelationalData() {
    }

    /** A row whose values cannot change. */
    public static final class ImmutableRow extends RelationalData.Row {

        private ImmutableRow(Comparable<?> id, Map<String, Object> values) {
            super(id, Collections.unmodifiableMap(new LinkedHashMap<>(values)));
        }

        /** A row with one value. */
        public static ImmutableRow of(Comparable<?> id, String fieldId, Object value) {
            return new ImmutableRow(id, Collections.singletonMap(fieldId, value));
        }

        public static Builder builder(Comparable<?> id) {
            return new Builder(id);
        }
    }

    /** Collects values; later puts replace values of the same field. */
    public static final class Builder {

        private final Comparable<?> id;
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder(Comparable<?> id) {
            this.id = id;
        }

        /** Adds every value of the row. */
        public Builder put(RelationalData.Row row) {
            for (String fieldId : row.fieldIds()) {
                values.put(fieldId, row.value(fieldId));
            }
            return this;
        }

        public ImmutableRow build() {
            return new ImmutableRow(id, values);
        }
    }
}
