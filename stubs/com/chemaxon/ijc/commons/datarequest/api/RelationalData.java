/* Stand-in for the host application's data request API (not available): written from this project's callers. */
package com.chemaxon.ijc.commons.datarequest.api;

import com.google.common.base.Function;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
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

    public int numberOfRows() {
        return rows.size();
    }

    /** The row ids, in order. */
    public List<Comparable<?>> rowIds() {
        return new ArrayList<>(rows.keySet());
    }

    /** A new data set with the rows of the given ids that are here, in the order of the ids. */
    public RelationalData filterByRowIds(List<? extends Comparable<?>> ids) {
        RelationalData result = new RelationalData();
        for (Comparable<?> id : ids) {
            Row row = rows.get(id);
            if (row != null && !result.rows.containsKey(id)) {
                result.rows.put(id, row);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "RelationalData" + rows.values();
    }

    /** A row: values by field id. */
    public static class Row {

        private final Comparable<?> id;
        private final Map<String, Object> values;

        public Row(Comparable<?> id, Map<String, Object> values) {
            this.id = id;
            this.values = values;
        }

        public Comparable<?> getId() {
            return id;
        }

        public Comparable<?> id() {
            return id;
        }

        public int numberOfFields() {
            return values.size();
        }

        /** A new row with the same id and fields, each value replaced by the function's result. */
        public Row map(Function<? super Cell, ?> function) {
            Map<String, Object> mapped = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                mapped.put(e.getKey(), function.apply(new Cell(e.getKey(), e.getValue())));
            }
            return new Row(id, mapped);
        }

        public Iterable<String> fieldIds() {
            return Collections.unmodifiableSet(values.keySet());
        }

        public Object value(String fieldId) {
            return values.get(fieldId);
        }

        @Override
        public String toString() {
            return id + "=" + values;
        }
    }

    /** One value of a row. */
    public static final class Cell {

        private final String fieldId;
        private final Object value;

        public Cell(String fieldId, Object value) {
            this.fieldId = fieldId;
            this.value = value;
        }

        public Object value() {
            return value;
        }
    }
}
