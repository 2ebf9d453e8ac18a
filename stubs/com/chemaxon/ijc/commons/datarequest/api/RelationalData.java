/* Stand-in for the host application's data request API (not available): written from this project's callers. */
package com.chemaxon.ijc.commons.datarequest.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Rows of field values by row id. */
public final class RelationalData {

    private final Map<Comparable<?>, Row> rows = new LinkedHashMap<>();

    public RelationalData() {
    }

    /** Adds the row, or merges its values into an existing row with the same id. */
    public void put(Comparable<?> id, Map<String, ?> values) {
        Row row = rows.get(id);
        if (row == null) {
            rows.put(id, new Row(id, new LinkedHashMap<String, Object>(values)));
        } else {
            row.values.putAll(values);
        }
    }

    public Row row(Comparable<?> id) {
        return rows.get(id);
    }

    public boolean containsRow(Comparable<?> id) {
        return rows.containsKey(id);
    }

    public Object value(Comparable<?> id, String fieldId) {
        Row row = rows.get(id);
        return row == null ? null : row.value(fieldId);
    }

    public Iterable<Row> rows() {
        return Collections.unmodifiableCollection(rows.values());
    }

    public int size() {
        return rows.size();
    }

    @Override
    public String toString() {
        return "RelationalData" + rows.values();
    }

    public static final class Row {

        private final Comparable<?> id;
        private final Map<String, Object> values;

        public Row(Comparable<?> id, Map<String, Object> values) {
            this.id = id;
            this.values = values;
        }

        public Comparable<?> getId() {
            return id;
        }

        public Iterable<String> fieldIds() {
            return Collections.unmodifiableSet(values.keySet());
        }

        public Object value(String fieldId) {
            return values.get(fieldId);
        }

        public boolean containsField(String fieldId) {
            return values.containsKey(fieldId);
        }

        @Override
        public String toString() {
            return id + "=" + values;
        }
    }
}
