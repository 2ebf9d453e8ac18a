/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFView;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** A data tree: the root entity and the entities reached from it through relationships. */
public final class MemoryDataTree extends MemoryItem implements DFDataTree {

    private final MemorySchema schema;
    private final MemoryVertex root;
    private final MemoryContainer<DFView> views = new MemoryContainer<>();
    private MemoryResultSet resultSet;
    private MemoryDataTreeDataProvider dataProvider;

    MemoryDataTree(MemorySchema schema, String id, String name, MemoryEntity rootEntity) {
        super(id, name);
        this.schema = schema;
        this.root = new MemoryVertex(rootEntity, null);
    }

    /**
     * Adds the vertex reached from the given vertex through the relationship: the detail when the
     * vertex is the master (one-to-many), the master when it is the detail (many-to-one).
     */
    public MemoryVertex addEdge(DFDataTree.Vertex from, MemoryRelationship relationship) {
        MemoryVertex origin = (MemoryVertex) from;
        boolean reversed;
        if (relationship.getSource() == origin.getEntity()) {
            reversed = false;
        } else if (relationship.getTarget() == origin.getEntity()) {
            reversed = true;
        } else {
            throw new IllegalArgumentException(relationship.getName() + " does not start at " + origin.getEntity().getName());
        }
        DFRelationship.Direction dir = new DFRelationship.Direction(relationship, reversed);
        MemoryVertex dest = new MemoryVertex((MemoryEntity) dir.getDestination(), null);
        MemoryEdge edge = new MemoryEdge(dir, origin, dest);
        dest.incoming = edge;
        origin.edges.add(edge);
        return dest;
    }

    public MemoryView createView(String name, String type) {
        MemoryView v = new MemoryView(this, getId() + ".view" + (views.getItems().size() + 1), name, type);
        views.add(v);
        return v;
    }

    /** The one result set of the data tree. */
    public synchronized MemoryResultSet getResultSet() {
        if (resultSet == null) {
            resultSet = new MemoryResultSet(this);
        }
        return resultSet;
    }

    /** The one data tree data provider of the data tree. */
    public synchronized MemoryDataTreeDataProvider getDataTreeDataProvider() {
        if (dataProvider == null) {
            dataProvider = new MemoryDataTreeDataProvider(this);
        }
        return dataProvider;
    }

    @Override
    public MemoryVertex getRootVertex() {
        return root;
    }

    @Override
    public MemoryContainer<DFView> getViews() {
        return views;
    }

    @Override
    public MemorySchema getSchema() {
        return schema;
    }

    /** The vertices of the tree, depth first from the root. */
    public List<DFDataTree.Vertex> getVertices() {
        List<DFDataTree.Vertex> result = new ArrayList<>();
        collect(root, result);
        return result;
    }

    private static void collect(DFDataTree.Vertex v, List<DFDataTree.Vertex> result) {
        result.add(v);
        for (DFDataTree.Edge e : v.getEdges()) {
            collect(e.getDestination(), result);
        }
    }

    /** The ids of the rows of the other entity that a relationship joins to the given rows. */
    public static List<Comparable<?>> follow(DFRelationship relationship, DFEntity from, Collection<? extends Comparable<?>> ids) {
        MemoryEntityDataProvider detail = ((MemoryEntity) relationship.getTarget()).getDataProvider();
        Set<Comparable<?>> result = new LinkedHashSet<>();
        if (from.equals(relationship.getSource())) {
            Set<Comparable<?>> masters = new LinkedHashSet<>(ids);
            for (Comparable<?> d : detail.getIds()) {
                Object fk = detail.getValue(d, relationship.getForeignKey());
                if (fk != null && masters.contains(fk)) {
                    result.add(d);
                }
            }
        } else {
            MemoryEntityDataProvider master = ((MemoryEntity) relationship.getSource()).getDataProvider();
            for (Comparable<?> d : ids) {
                Object fk = detail.getValue(d, relationship.getForeignKey());
                if (fk instanceof Comparable && master.containsRow((Comparable<?>) fk)) {
                    result.add((Comparable<?>) fk);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** The ids of the rows of vertex "to" related to the rows (ids) of vertex "from" in the tree. */
    public static List<Comparable<?>> relatedIds(DFDataTree.Vertex from, Collection<? extends Comparable<?>> ids, DFDataTree.Vertex to) {
        List<DFDataTree.Vertex> up = pathToRoot(from);
        List<DFDataTree.Vertex> down = pathToRoot(to);
        DFDataTree.Vertex common = null;
        for (DFDataTree.Vertex v : up) {
            if (down.contains(v)) {
                common = v;
                break;
            }
        }
        if (common == null) {
            return Collections.emptyList();
        }
        List<Comparable<?>> current = new ArrayList<>(ids);
        for (DFDataTree.Vertex v = from; v != common; v = v.getIncomingEdge().getOrigin()) {
            current = follow(v.getIncomingEdge().getRelationshipDir().getRelationship(), v.getEntity(), current);
        }
        List<DFDataTree.Vertex> descent = down.subList(0, down.indexOf(common));
        for (int i = descent.size() - 1; i >= 0; i--) {
            DFDataTree.Edge e = descent.get(i).getIncomingEdge();
            current = follow(e.getRelationshipDir().getRelationship(), e.getOrigin().getEntity(), current);
        }
        return current;
    }

    private static List<DFDataTree.Vertex> pathToRoot(DFDataTree.Vertex v) {
        List<DFDataTree.Vertex> path = new ArrayList<>();
        for (DFDataTree.Vertex p = v; p != null; p = p.getIncomingEdge() == null ? null : p.getIncomingEdge().getOrigin()) {
            path.add(p);
        }
        return path;
    }

    public final class MemoryVertex extends ValidPropertySource implements DFDataTree.Vertex {

        private final MemoryEntity entity;
        private MemoryEdge incoming;
        private final List<MemoryEdge> edges = new CopyOnWriteArrayList<>();

        MemoryVertex(MemoryEntity entity, MemoryEdge incoming) {
            this.entity = entity;
            this.incoming = incoming;
        }

        @Override
        public MemoryEntity getEntity() {
            return entity;
        }

        @Override
        public MemoryEdge getIncomingEdge() {
            return incoming;
        }

        @Override
        public List<MemoryEdge> getEdges() {
            return Collections.unmodifiableList(edges);
        }

        @Override
        public MemoryDataTree getDataTree() {
            return MemoryDataTree.this;
        }

        @Override
        public String toString() {
            return "Vertex[" + entity.getName() + "]";
        }
    }

    public static final class MemoryEdge implements DFDataTree.Edge {

        private final DFRelationship.Direction dir;
        private final MemoryVertex origin;
        private final MemoryVertex destination;

        MemoryEdge(DFRelationship.Direction dir, MemoryVertex origin, MemoryVertex destination) {
            this.dir = dir;
            this.origin = origin;
            this.destination = destination;
        }

        @Override
        public DFRelationship.Direction getRelationshipDir() {
            return dir;
        }

        @Override
        public MemoryVertex getOrigin() {
            return origin;
        }

        @Override
        public MemoryVertex getDestination() {
            return destination;
        }
    }
}
