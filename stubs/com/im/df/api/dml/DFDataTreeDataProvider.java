/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import com.google.common.collect.ImmutableList;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Writes values into the rows of a data tree reached along paths: each {@link IdPathPair} starts
 * at a row (the id) of the path's start vertex and follows the path's edges down to the rows of
 * its end vertex, whose fields get the values.
 */
public interface DFDataTreeDataProvider {

    DFDataTree getDataTree();

    /**
     * The problems of each path that cannot take the values: no id, no row, no related row, a field
     * not of the end entity or not editable. The values themselves are not checked. Paths without
     * problems are not in the map.
     */
    Map<IdPathPair, ImmutableList<String>> validate(PathUpdateDescription update);

    /**
     * Stores the values into every row reached by the paths (no undo edit is added: the caller
     * adds its own). Fails with IllegalArgumentException, before storing anything, when a path
     * does not validate or a value does not convert for its field.
     */
    void updateData(PathUpdateDescription update, DFEnvironmentRW env);

    /** A row id with the path followed from it. */
    final class IdPathPair {

        private final Comparable<?> id;
        private final DFDataTree.Path path;

        private IdPathPair(Comparable<?> id, DFDataTree.Path path) {
            this.id = id;
            this.path = path;
        }

        /** The id (of a row of the path's start vertex) may be null when it is not known. */
        public static IdPathPair create(Comparable<?> id, DFDataTree.Path path) {
            return new IdPathPair(id, Objects.requireNonNull(path, "path"));
        }

        public Comparable<?> getId() {
            return id;
        }

        public DFDataTree.Path getPath() {
            return path;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IdPathPair && Objects.equals(id, ((IdPathPair) o).id) && path.equals(((IdPathPair) o).path);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id) * 31 + path.hashCode();
        }

        @Override
        public String toString() {
            return id + "@" + path;
        }
    }

    /** The paths and the new values (by field) for the rows they reach. */
    final class PathUpdateDescription {

        private final Set<IdPathPair> paths;
        private final Map<DFField, Object> values;

        private PathUpdateDescription(Set<IdPathPair> paths, Map<DFField, Object> values) {
            this.paths = Collections.unmodifiableSet(new LinkedHashSet<>(paths));
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }

        public static Builder builder() {
            return new Builder();
        }

        public Set<IdPathPair> getPaths() {
            return paths;
        }

        public Map<DFField, Object> getValues() {
            return values;
        }

        @Override
        public String toString() {
            return "PathUpdateDescription[" + paths + ", " + values + "]";
        }

        /** Collects paths (a path added twice counts once) and values (a later value of a field wins). */
        public static final class Builder {

            private final Set<IdPathPair> paths = new LinkedHashSet<>();
            private final Map<DFField, Object> values = new LinkedHashMap<>();

            public Builder addPath(IdPathPair path) {
                paths.add(Objects.requireNonNull(path, "path"));
                return this;
            }

            public Builder addValue(DFField field, Object value) {
                values.put(field, value);
                return this;
            }

            public PathUpdateDescription build() {
                return new PathUpdateDescription(paths, values);
            }
        }
    }
}
