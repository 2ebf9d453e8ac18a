/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import com.google.common.collect.ImmutableList;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFDataTreeDataProvider;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateResult;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Path updates over the rows of an in-memory data tree (see {@link DFDataTreeDataProvider}). */
public final class MemoryDataTreeDataProvider implements DFDataTreeDataProvider {

    private final MemoryDataTree dataTree;

    MemoryDataTreeDataProvider(MemoryDataTree dataTree) {
        this.dataTree = dataTree;
    }

    @Override
    public MemoryDataTree getDataTree() {
        return dataTree;
    }

    @Override
    public Map<IdPathPair, ImmutableList<String>> validate(PathUpdateDescription update) {
        Map<IdPathPair, ImmutableList<String>> errors = new LinkedHashMap<>();
        for (IdPathPair pair : update.getPaths()) {
            List<String> problems = problems(pair, update.getValues().keySet());
            if (!problems.isEmpty()) {
                errors.put(pair, ImmutableList.copyOf(problems));
            }
        }
        return errors;
    }

    private List<String> problems(IdPathPair pair, Set<DFField> fields) {
        List<String> problems = new ArrayList<>();
        DFDataTree.Path path = pair.getPath();
        if (path.getDataTree() != dataTree) {
            problems.add("The path " + path + " is not in the data tree " + dataTree.getName());
            return problems;
        }
        DFEntity end = path.getEndVertex().getEntity();
        for (DFField f : fields) {
            if (!f.getEntity().equals(end)) {
                problems.add("Field " + f.getName() + " is not a field of " + end.getName());
            } else if (!DFFields.hasEditableValues(f)) {
                problems.add("Field " + f.getName() + " cannot be edited");
            }
        }
        if (pair.getId() == null) {
            problems.add("No row of " + path.getStartVertex().getEntity().getName() + " to start from");
        } else if (!((MemoryEntity) path.getStartVertex().getEntity()).getDataProvider().containsRow(pair.getId())) {
            problems.add("No row " + pair.getId() + " in " + path.getStartVertex().getEntity().getName());
        } else if (rows(pair).isEmpty()) {
            problems.add("No row of " + end.getName() + " is related to row " + pair.getId());
        }
        return problems;
    }

    /** The ids of the end vertex rows that the path reaches from its id. */
    static List<Comparable<?>> rows(IdPathPair pair) {
        List<Comparable<?>> ids = new ArrayList<>();
        ids.add(pair.getId());
        for (DFDataTree.Edge e : pair.getPath().getEdges()) {
            ids = MemoryDataTree.follow(e.getRelationshipDir().getRelationship(), e.getOrigin().getEntity(), ids);
        }
        return ids;
    }

    @Override
    public void updateData(PathUpdateDescription update, DFEnvironmentRW env) {
        Map<IdPathPair, ImmutableList<String>> errors = validate(update);
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(errors.values().iterator().next().get(0));
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<DFField, Object> e : update.getValues().entrySet()) {
            Object v = e.getValue() instanceof String && ((String) e.getValue()).isEmpty() ? null : e.getValue();
            // fails here, before anything is stored, for a value the field does not take
            v = e.getKey().getConvertor().convert(v, null);
            if (v == null && e.getKey().getRequired() == DFField.Required.TRUE) {
                throw new IllegalArgumentException("Field " + e.getKey().getName() + " requires a value");
            }
            values.put(e.getKey().getId(), v);
        }
        Map<MemoryEntity, Set<Comparable<?>>> byEntity = new LinkedHashMap<>();
        for (IdPathPair pair : update.getPaths()) {
            MemoryEntity entity = (MemoryEntity) pair.getPath().getEndVertex().getEntity();
            byEntity.computeIfAbsent(entity, k -> new LinkedHashSet<Comparable<?>>()).addAll(rows(pair));
        }
        for (Map.Entry<MemoryEntity, Set<Comparable<?>>> e : byEntity.entrySet()) {
            List<DFUpdateDescription> updates = new ArrayList<>();
            for (Comparable<?> id : e.getValue()) {
                updates.add(DFUpdateDescription.create(e.getKey(), id, values));
            }
            for (DFUpdateResult r : e.getKey().getDataProvider().update(updates, null, "Update data", env).values()) {
                if (!r.isSuccessful()) {
                    throw new IllegalArgumentException(r.getException().getMessage(), r.getException());
                }
            }
        }
    }

    @Override
    public String toString() {
        return "MemoryDataTreeDataProvider[" + dataTree.getName() + "]";
    }
}
