/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressionImpl;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The result set of a data tree. The root vertex state holds the rows of the root entity that the
 * last executed query selects (all rows at first); every other vertex state holds the rows related
 * to the selected rows of its parent. After an id change the selection keeps the rows still there,
 * or selects the first row. Events are fired after the change, on the calling thread.
 */
public final class MemoryResultSet extends PropertySource implements DFResultSet {

    private static final Logger LOG = Logger.getLogger(MemoryResultSet.class.getName());

    private final MemoryDataTree dataTree;
    private final List<PropertyChangeListener> vertexStateListeners = new CopyOnWriteArrayList<>();
    private final Map<DFDataTree.Vertex, State> states = new LinkedHashMap<>();
    private final Set<MemoryEntity> listenedEntities = new HashSet<>();
    private final DFEntityDataListener dataListener = new DataListener();
    private DFTermExpression workingQuery = DFTermExpression.ALL_DATA;
    private DFTermExpression lastExecutedQuery = DFTermExpression.ALL_DATA;
    private volatile boolean queryRunning;

    MemoryResultSet(MemoryDataTree dataTree) {
        this.dataTree = dataTree;
    }

    @Override
    public MemoryDataTree getDataTree() {
        return dataTree;
    }

    @Override
    public synchronized DFTermExpression getWorkingQuery() {
        return workingQuery;
    }

    @Override
    public void setWorkingQuery(DFTermExpression query, DFEnvironmentRW env) {
        DFTermExpression old;
        DFTermExpression now;
        synchronized (this) {
            old = workingQuery;
            now = query == null ? DFTermExpression.ALL_DATA : query;
            workingQuery = now;
        }
        pcs.firePropertyChange("workingQuery", old, now);
    }

    @Override
    public synchronized DFTermExpression getLastExecutedQuery() {
        return lastExecutedQuery;
    }

    @Override
    public void executeWorkingQuery(DFEnvironmentRW env) {
        queryRunning = true;
        pcs.firePropertyChange("queryRunning", false, true);
        try {
            List<Event> events = new ArrayList<>();
            DFTermExpression old;
            DFTermExpression query;
            synchronized (this) {
                old = lastExecutedQuery;
                query = workingQuery;
                lastExecutedQuery = query;
                State root = state(dataTree.getRootVertex());
                root.setIds(rootIds(), events);
            }
            pcs.firePropertyChange(new PropertyChangeEvent(this, "lastExecutedQuery", old, query));
            fire(events);
        } finally {
            queryRunning = false;
            pcs.firePropertyChange("queryRunning", true, false);
        }
    }

    @Override
    public DFLockable getLockable() {
        return dataTree.getSchema().getLockable();
    }

    @Override
    public synchronized VertexState getVertexState(DFDataTree.Vertex vertex) {
        return vertex == null || vertex.getDataTree() != dataTree ? null : state(vertex);
    }

    @Override
    public VertexState getRootVertexState() {
        return getVertexState(dataTree.getRootVertex());
    }

    /** Gets the "ids", "selection" and "sort" events of every vertex state (source: the state). */
    public void addVertexStateListener(PropertyChangeListener l) {
        vertexStateListeners.add(l);
    }

    /** Under the lock. */
    private State state(DFDataTree.Vertex vertex) {
        State s = states.get(vertex);
        if (s == null) {
            if (vertex.getIncomingEdge() != null) {
                state(vertex.getIncomingEdge().getOrigin());
            }
            s = new State(vertex);
            states.put(vertex, s);
            MemoryEntity entity = (MemoryEntity) vertex.getEntity();
            if (listenedEntities.add(entity)) {
                entity.getDataProvider().addDFEntityDataListener(dataListener);
            }
            s.ids = s.sorted(s.computeIds());
            s.selection = s.ids.isEmpty() ? SelectionDescription.EMPTY : SelectionDescription.create(0);
        }
        return s;
    }

    /** The root rows that the last executed query selects. Under the lock. */
    private List<Comparable<?>> rootIds() {
        MemoryEntityDataProvider edp = ((MemoryEntity) dataTree.getRootVertex().getEntity()).getDataProvider();
        List<Comparable<?>> ids = new ArrayList<>();
        for (Comparable<?> id : edp.getIds()) {
            if (matches(lastExecutedQuery, id, lastExecutedQuery.getOptions())) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** True when the root row satisfies the query; a condition on another entity needs one related row satisfying it. */
    private boolean matches(DFTermExpression expr, Comparable<?> rootId, Map<String, Object> rootOptions) {
        if (expr.isAllData()) {
            return true;
        }
        if (expr.getOperator() == Operators.AND || expr.getOperator() == Operators.OR) {
            boolean and = expr.getOperator() == Operators.AND;
            for (DFTerm t : expr.getOperands()) {
                boolean m = t instanceof DFTermExpression && matches((DFTermExpression) t, rootId, rootOptions);
                if (m != and) {
                    return m;
                }
            }
            return and;
        }
        DFField field = expr instanceof DFTermExpressionImpl ? ((DFTermExpressionImpl) expr).getField() : null;
        if (field == null) {
            return false;
        }
        DFDataTree.Vertex v = DIFUtilities.findEntityInDataTree(dataTree.getRootVertex(), field.getEntity());
        if (v == null) {
            return false;
        }
        List<Object> values = new ArrayList<>();
        for (int i = 1; i < expr.getOperands().size(); i++) {
            DFTerm t = expr.getOperands().get(i);
            values.add(t instanceof DFTermValue ? ((DFTermValue) t).getValue() : null);
        }
        Map<String, Object> options = new LinkedHashMap<>(rootOptions);
        options.putAll(expr.getOptions());
        MemoryEntityDataProvider edp = ((MemoryEntity) field.getEntity()).getDataProvider();
        for (Comparable<?> id : MemoryDataTree.relatedIds(dataTree.getRootVertex(), Collections.singletonList(rootId), v)) {
            if (expr.getOperator().matches(field, edp.getValue(id, field), values.toArray(), options)) {
                return true;
            }
        }
        return false;
    }

    private void fire(List<Event> events) {
        for (Event e : events) {
            if (e.state != null) {
                e.state.pcs.firePropertyChange(e.event);
                for (PropertyChangeListener l : vertexStateListeners) {
                    try {
                        l.propertyChange(e.event);
                    } catch (RuntimeException ex) {
                        LOG.log(Level.WARNING, "Vertex state listener failed", ex);
                    }
                }
            }
        }
    }

    private static final class Event {

        final State state;
        final PropertyChangeEvent event;

        Event(State state, String name, Object oldValue, Object newValue) {
            this.state = state;
            this.event = new PropertyChangeEvent(state, name, oldValue, newValue);
        }
    }

    private final class DataListener implements DFEntityDataListener {

        @Override
        public void rowsAdded(DFEntityDataEvent evt) {
            changed(evt, true);
        }

        @Override
        public void rowsDeleted(DFEntityDataEvent evt) {
            changed(evt, false);
        }

        @Override
        public void rowsUpdated(DFEntityDataEvent evt) {
            changed(evt, false);
        }

        /** Adds new root rows the query selects, drops deleted rows, and recomputes the child states. */
        private void changed(DFEntityDataEvent evt, boolean added) {
            List<Event> events = new ArrayList<>();
            synchronized (MemoryResultSet.this) {
                State root = states.get(dataTree.getRootVertex());
                if (root != null) {
                    List<Comparable<?>> ids = new ArrayList<>(root.ids);
                    MemoryEntityDataProvider edp = ((MemoryEntity) root.vertex.getEntity()).getDataProvider();
                    ids.removeIf(id -> !edp.containsRow(id));
                    if (added && evt.getEntity().equals(root.vertex.getEntity())) {
                        for (Comparable<?> id : evt.getIds()) {
                            if (!ids.contains(id) && matches(lastExecutedQuery, id, lastExecutedQuery.getOptions())) {
                                ids.add(id);
                            }
                        }
                    }
                    root.setIds(ids, events);
                    root.refreshChildren(events);
                }
            }
            fire(events);
        }
    }

    private final class State extends PropertySource implements VertexState {

        private final DFDataTree.Vertex vertex;
        private List<Comparable<?>> ids = Collections.emptyList();
        private SelectionDescription selection = SelectionDescription.EMPTY;
        private SortDirective sort = SortDirective.EMPTY;

        State(DFDataTree.Vertex vertex) {
            this.vertex = vertex;
        }

        private MemoryEntityDataProvider edp() {
            return ((MemoryEntity) vertex.getEntity()).getDataProvider();
        }

        /** Under the lock. */
        List<Comparable<?>> computeIds() {
            if (vertex.getIncomingEdge() == null) {
                return rootIds();
            }
            State parent = state(vertex.getIncomingEdge().getOrigin());
            return MemoryDataTree.follow(vertex.getIncomingEdge().getRelationshipDir().getRelationship(),
                    parent.vertex.getEntity(), parent.getSelectedIdsInternal());
        }

        List<Comparable<?>> getSelectedIdsInternal() {
            List<Comparable<?>> result = new ArrayList<>();
            for (Integer i : selection) {
                if (i < ids.size()) {
                    result.add(ids.get(i));
                }
            }
            return result;
        }

        /** Under the lock: new ids (sorted here), keeping the selected rows that remain. */
        void setIds(List<Comparable<?>> newIds, List<Event> events) {
            List<Comparable<?>> sortedIds = sorted(newIds);
            if (sortedIds.equals(ids)) {
                return;
            }
            List<Comparable<?>> oldIds = ids;
            Set<Comparable<?>> selected = new LinkedHashSet<>(getSelectedIdsInternal());
            ids = Collections.unmodifiableList(sortedIds);
            events.add(new Event(this, "ids", oldIds, ids));
            SelectionDescription newSelection = selectionOf(selected);
            if (newSelection.isEmpty() && !ids.isEmpty()) {
                newSelection = SelectionDescription.create(0);
            }
            setSelectionInternal(newSelection, events);
            refreshChildren(events);
        }

        private SelectionDescription selectionOf(Set<Comparable<?>> selectedIds) {
            List<Integer> indexes = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                if (selectedIds.contains(ids.get(i))) {
                    indexes.add(i);
                }
            }
            return SelectionDescription.create(indexes);
        }

        private boolean setSelectionInternal(SelectionDescription newSelection, List<Event> events) {
            if (newSelection.equals(selection)) {
                return false;
            }
            SelectionDescription old = selection;
            selection = newSelection;
            events.add(new Event(this, "selection", old, newSelection));
            return true;
        }

        void refreshChildren(List<Event> events) {
            for (DFDataTree.Edge e : vertex.getEdges()) {
                State child = states.get(e.getDestination());
                if (child != null) {
                    child.setIds(child.computeIds(), events);
                }
            }
        }

        List<Comparable<?>> sorted(List<Comparable<?>> list) {
            List<Comparable<?>> result = new ArrayList<>(list);
            if (!sort.isEmpty()) {
                final MemoryEntityDataProvider edp = edp();
                Comparator<Comparable<?>> cmp = null;
                for (final SortDirective.Item item : sort.getSorts()) {
                    if (!item.getField().getEntity().equals(vertex.getEntity())) {
                        continue;
                    }
                    Comparator<Comparable<?>> c = (a, b) -> compareValues(edp.getValue(a, item.getField()), edp.getValue(b, item.getField()));
                    if (!item.isAscending()) {
                        c = c.reversed();
                    }
                    cmp = cmp == null ? c : cmp.thenComparing(c);
                }
                if (cmp != null) {
                    result.sort(cmp);
                }
            }
            return result;
        }

        @Override
        public MemoryResultSet getResultSet() {
            return MemoryResultSet.this;
        }

        @Override
        public DFDataTree.Vertex getVertex() {
            return vertex;
        }

        @Override
        public int getSize() {
            synchronized (MemoryResultSet.this) {
                return ids.size();
            }
        }

        @Override
        public Comparable<?> getIdAt(int index) {
            synchronized (MemoryResultSet.this) {
                return index >= 0 && index < ids.size() ? ids.get(index) : null;
            }
        }

        @Override
        public int indexOfId(Comparable<?> id) {
            synchronized (MemoryResultSet.this) {
                return ids.indexOf(id);
            }
        }

        @Override
        public List<? extends Comparable<?>> getIds() {
            synchronized (MemoryResultSet.this) {
                return ids;
            }
        }

        @Override
        public SelectionDescription getSelection() {
            synchronized (MemoryResultSet.this) {
                return selection;
            }
        }

        @Override
        public void setSelection(SelectionDescription newSelection) {
            List<Event> events = new ArrayList<>();
            synchronized (MemoryResultSet.this) {
                List<Integer> valid = new ArrayList<>();
                for (Integer i : newSelection) {
                    if (i >= 0 && i < ids.size()) {
                        valid.add(i);
                    }
                }
                SelectionDescription sel = SelectionDescription.create(SelectionDescription.create(valid), newSelection.getSubSelection());
                if (setSelectionInternal(sel, events)) {
                    refreshChildren(events);
                }
            }
            fire(events);
        }

        @Override
        public List<? extends Comparable<?>> getSelectedRowsIds() {
            synchronized (MemoryResultSet.this) {
                return getSelectedIdsInternal();
            }
        }

        @Override
        public SortDirective getSort() {
            synchronized (MemoryResultSet.this) {
                return sort;
            }
        }

        @Override
        public void setSort(SortDirective newSort, DFEnvironmentRW env) {
            List<Event> events = new ArrayList<>();
            synchronized (MemoryResultSet.this) {
                SortDirective old = sort;
                if (old.equals(newSort)) {
                    return;
                }
                sort = newSort == null ? SortDirective.EMPTY : newSort;
                events.add(new Event(this, "sort", old, sort));
                setIds(ids, events);
            }
            fire(events);
        }

        @Override
        public List<? extends Comparable<?>> getIdsForParentId(Comparable<?> parentId, DFEnvironmentRO env) {
            if (vertex.getIncomingEdge() == null) {
                return Collections.emptyList();
            }
            synchronized (MemoryResultSet.this) {
                return sorted(MemoryDataTree.follow(vertex.getIncomingEdge().getRelationshipDir().getRelationship(),
                        vertex.getIncomingEdge().getOrigin().getEntity(), Collections.singletonList(parentId)));
            }
        }

        @Override
        public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> rowIds, DFEnvironmentRO env) {
            return edp().getData(rowIds, env);
        }

        @Override
        public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> rowIds, Set<? extends DFField> fields, DFEnvironmentRO env) {
            Map<Comparable<?>, Map<String, Object>> data = edp().getData(rowIds, env);
            Set<String> fieldIds = new HashSet<>();
            for (DFField f : fields) {
                fieldIds.add(f.getId());
            }
            for (Map<String, Object> row : data.values()) {
                row.keySet().retainAll(fieldIds);
            }
            return data;
        }

        @Override
        public String toString() {
            return "VertexState[" + vertex.getEntity().getName() + ", " + ids.size() + " rows, " + selection + "]";
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        String sa = a instanceof Structure ? ((Structure) a).getText() : String.valueOf(a);
        String sb = b instanceof Structure ? ((Structure) b).getText() : String.valueOf(b);
        return sa.compareToIgnoreCase(sb);
    }
}
