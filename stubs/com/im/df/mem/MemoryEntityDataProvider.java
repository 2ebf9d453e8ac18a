/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressionImpl;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SortDirective;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The rows of one entity, in memory. Values are stored by field id. */
public final class MemoryEntityDataProvider implements DFEntityDataProvider {

    private static final Logger LOG = Logger.getLogger(MemoryEntityDataProvider.class.getName());

    private final MemoryEntity entity;
    private final Map<Comparable<?>, Map<String, Object>> rows = new LinkedHashMap<>();
    private final List<DFEntityDataListener> listeners = new CopyOnWriteArrayList<>();

    MemoryEntityDataProvider(MemoryEntity entity) {
        this.entity = entity;
    }

    @Override
    public MemoryEntity getEntity() {
        return entity;
    }

    @Override
    public synchronized List<? extends Comparable<?>> getIds() {
        return new ArrayList<>(rows.keySet());
    }

    public synchronized boolean containsRow(Comparable<?> id) {
        return rows.containsKey(id);
    }

    /** The value of the field in the row (calculated fields are calculated); null when absent. */
    public synchronized Object getValue(Comparable<?> id, DFField field) {
        Map<String, Object> row = rows.get(id);
        if (row == null) {
            return null;
        }
        MemoryField f = (MemoryField) field;
        return f.getCalculation() != null ? calculate(f, row) : row.get(f.getId());
    }

    @Override
    public synchronized Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
        Map<Comparable<?>, Map<String, Object>> result = new LinkedHashMap<>();
        for (Comparable<?> id : ids) {
            Map<String, Object> row = rows.get(id);
            if (row != null) {
                Map<String, Object> copy = new LinkedHashMap<>();
                for (DFField f : entity.getFields().getItems()) {
                    MemoryField mf = (MemoryField) f;
                    copy.put(mf.getId(), mf.getCalculation() != null ? calculate(mf, row) : row.get(mf.getId()));
                }
                result.put(id, copy);
            }
        }
        return result;
    }

    @Override
    public List<? extends Comparable<?>> queryForIds(DFTermExpression query, SortDirective sort, DFEnvironmentRO env) {
        List<Comparable<?>> ids = new ArrayList<>();
        for (Comparable<?> id : getIds()) {
            if (matches(query, id, query.getOptions())) {
                ids.add(id);
            }
        }
        Comparator<Comparable<?>> cmp = null;
        for (final SortDirective.Item item : sort.getSorts()) {
            if (item.getField().getEntity().equals(entity)) {
                Comparator<Comparable<?>> c = (a, b) -> MemoryResultSet.compareValues(getValue(a, item.getField()), getValue(b, item.getField()));
                c = item.isAscending() ? c : c.reversed();
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
        }
        if (cmp != null) {
            ids.sort(cmp);
        }
        return ids;
    }

    private boolean matches(DFTermExpression expr, Comparable<?> id, Map<String, Object> options) {
        if (expr.isAllData()) {
            return true;
        }
        if (expr.getOperator() == Operators.AND || expr.getOperator() == Operators.OR) {
            boolean and = expr.getOperator() == Operators.AND;
            for (DFTerm t : expr.getOperands()) {
                boolean m = t instanceof DFTermExpression && matches((DFTermExpression) t, id, options);
                if (m != and) {
                    return m;
                }
            }
            return and;
        }
        DFField field = expr instanceof DFTermExpressionImpl ? ((DFTermExpressionImpl) expr).getField() : null;
        if (field == null || !field.getEntity().equals(entity)) {
            throw new IllegalArgumentException("Not a condition on a field of " + entity.getName() + ": " + expr);
        }
        List<Object> values = new ArrayList<>();
        for (int i = 1; i < expr.getOperands().size(); i++) {
            DFTerm t = expr.getOperands().get(i);
            values.add(t instanceof DFTermValue ? ((DFTermValue) t).getValue() : null);
        }
        Map<String, Object> all = new LinkedHashMap<>(options);
        all.putAll(expr.getOptions());
        return expr.getOperator().matches(field, getValue(id, field), values.toArray(), all);
    }

    private static Object calculate(MemoryField f, Map<String, Object> row) {
        try {
            return f.getCalculation().apply(Collections.unmodifiableMap(row));
        } catch (RuntimeException e) {
            LOG.log(Level.FINE, "Calculation of " + f.getName() + " failed", e);
            return null;
        }
    }

    /** Inserts a row without undo; for building sample data. */
    public Integer insert(Map<String, ?> values) {
        return (Integer) insert(new HashMap<String, Object>(values), null, DFEnvironmentRW.DEV_NULL_RW);
    }

    @Override
    public Comparable<?> insert(Map<String, Object> values, DFUndoManager undoManager, DFEnvironmentRW env) {
        final Integer id = entity.getSchema().nextRowId();
        final Map<String, Object> row = convert(values, true);
        row.put(entity.getIdField().getId(), id);
        putRow(id, row);
        if (undoManager != null) {
            undoManager.addEdit(new DFUndoManager.Edit() {
                @Override
                public void undo() {
                    removeRows(Collections.singletonList(id));
                }

                @Override
                public void redo() {
                    putRow(id, row);
                }
            });
        }
        return id;
    }

    @Override
    public void delete(Collection<? extends Comparable<?>> ids, DFUndoManager undoManager, DFEnvironmentRW env) {
        final Map<Comparable<?>, Map<String, Object>> removed = removeRows(ids);
        if (undoManager != null && !removed.isEmpty()) {
            undoManager.addEdit(new DFUndoManager.Edit() {
                @Override
                public void undo() {
                    for (Map.Entry<Comparable<?>, Map<String, Object>> e : removed.entrySet()) {
                        putRow(e.getKey(), e.getValue());
                    }
                }

                @Override
                public void redo() {
                    removeRows(removed.keySet());
                }
            });
        }
    }

    @Override
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updates, DFUndoManager undoManager,
            final String description, DFEnvironmentRW env) {
        Map<DFUpdateDescription, DFUpdateResult> results = new LinkedHashMap<>();
        final Map<Comparable<?>, Map<String, Object>> oldValues = new LinkedHashMap<>();
        final Map<Comparable<?>, Map<String, Object>> newValues = new LinkedHashMap<>();
        for (DFUpdateDescription u : updates) {
            try {
                if (!containsRow(u.getId())) {
                    throw new IllegalArgumentException("No row " + u.getId() + " in " + entity.getName());
                }
                Map<String, Object> values = convert(u.getValues(), false);
                oldValues.put(u.getId(), setValues(u.getId(), values));
                newValues.put(u.getId(), values);
                results.put(u, DFUpdateResult.success());
            } catch (RuntimeException e) {
                results.put(u, DFUpdateResult.failure(e));
            }
        }
        if (!newValues.isEmpty()) {
            fire(newValues.keySet(), 2);
            if (undoManager != null) {
                undoManager.addEdit(new DFUndoManager.Edit() {
                    @Override
                    public void undo() {
                        apply(oldValues);
                    }

                    @Override
                    public void redo() {
                        apply(newValues);
                    }
                });
            }
        }
        return results;
    }

    private void apply(Map<Comparable<?>, Map<String, Object>> values) {
        List<Comparable<?>> changed = new ArrayList<>();
        for (Map.Entry<Comparable<?>, Map<String, Object>> e : values.entrySet()) {
            if (containsRow(e.getKey())) {
                setValues(e.getKey(), e.getValue());
                changed.add(e.getKey());
            }
        }
        fire(changed, 2);
    }

    /** Converts the values by field id; fails for unknown, id, calculated or missing required fields. */
    private Map<String, Object> convert(Map<String, ?> values, boolean insert) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            MemoryField f = (MemoryField) entity.getFields().findItemById(e.getKey());
            if (f == null) {
                throw new IllegalArgumentException("No field " + e.getKey() + " in " + entity.getName());
            }
            if (f == entity.getIdField() || f.getType() == FieldType.CALCULATED) {
                throw new IllegalArgumentException("Field " + f.getName() + " cannot be changed");
            }
            Object v = e.getValue() instanceof String && ((String) e.getValue()).isEmpty() ? null : f.getType().convert(e.getValue());
            if (v == null && f.getRequired() == DFField.Required.TRUE) {
                throw new IllegalArgumentException("Field " + f.getName() + " requires a value");
            }
            result.put(f.getId(), v);
        }
        if (insert) {
            for (DFField f : entity.getFields().getItems()) {
                if (f != entity.getIdField() && f.getRequired() == DFField.Required.TRUE && result.get(f.getId()) == null) {
                    throw new IllegalArgumentException("Field " + f.getName() + " requires a value");
                }
            }
        }
        return result;
    }

    /** Sets the values and returns the previous ones. */
    private synchronized Map<String, Object> setValues(Comparable<?> id, Map<String, Object> values) {
        Map<String, Object> row = rows.get(id);
        Map<String, Object> old = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            old.put(e.getKey(), row.get(e.getKey()));
            row.put(e.getKey(), e.getValue());
        }
        return old;
    }

    private void putRow(Comparable<?> id, Map<String, Object> row) {
        synchronized (this) {
            rows.put(id, new LinkedHashMap<>(row));
        }
        fire(Collections.singletonList(id), 0);
    }

    private Map<Comparable<?>, Map<String, Object>> removeRows(Collection<? extends Comparable<?>> ids) {
        Map<Comparable<?>, Map<String, Object>> removed = new LinkedHashMap<>();
        synchronized (this) {
            for (Comparable<?> id : ids) {
                Map<String, Object> row = rows.remove(id);
                if (row != null) {
                    removed.put(id, row);
                }
            }
        }
        if (!removed.isEmpty()) {
            fire(new ArrayList<>(removed.keySet()), 1);
        }
        return removed;
    }

    /** kind: 0 added, 1 deleted, 2 updated. */
    private void fire(Collection<? extends Comparable<?>> ids, int kind) {
        DFEntityDataEvent evt = new DFEntityDataEvent(this, entity, new ArrayList<Comparable<?>>(ids), false);
        for (DFEntityDataListener l : listeners) {
            try {
                if (kind == 0) {
                    l.rowsAdded(evt);
                } else if (kind == 1) {
                    l.rowsDeleted(evt);
                } else {
                    l.rowsUpdated(evt);
                }
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Entity data listener failed", e);
            }
        }
    }

    @Override
    public void addDFEntityDataListener(DFEntityDataListener l) {
        listeners.add(l);
    }

    @Override
    public void removeDFEntityDataListener(DFEntityDataListener l) {
        listeners.remove(l);
    }
}
