/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A tree of entities joined by relationships, rooted at one entity; views show a data tree. */
public interface DFDataTree extends DFItem {

    Vertex getRootVertex();

    DFContainer<DFView> getViews();

    DFSchema getSchema();

    interface Vertex {

        DFEntity getEntity();

        /** Null at the root. */
        Edge getIncomingEdge();

        List<? extends Edge> getEdges();

        DFDataTree getDataTree();

        /** False once the vertex has been removed from its data tree. */
        boolean isValid();

        /** Fires "valid". */
        void addPropertyChangeListener(PropertyChangeListener l);
    }

    interface Edge {

        DFRelationship.Direction getRelationshipDir();

        Vertex getOrigin();

        Vertex getDestination();
    }

    /**
     * A way down a data tree: a start vertex and the edges followed from it (none when the path
     * is just one vertex). The last vertex is the end.
     */
    final class Path {

        private final DFDataTree dataTree;
        private final Vertex start;
        private final List<Edge> edges;

        private Path(DFDataTree dataTree, Vertex start, List<Edge> edges) {
            this.dataTree = dataTree;
            this.start = start;
            this.edges = Collections.unmodifiableList(edges);
        }

        /** The path of the one vertex. */
        public static Path create(DFDataTree dataTree, Vertex vertex) {
            return new Path(dataTree, vertex, new ArrayList<Edge>());
        }

        /** The path along the edges, each starting where the one before ends; none gives the root. */
        public static Path create(DFDataTree dataTree, List<? extends Edge> edges) {
            List<Edge> list = new ArrayList<Edge>(edges);
            for (int i = 1; i < list.size(); i++) {
                if (list.get(i).getOrigin() != list.get(i - 1).getDestination()) {
                    throw new IllegalArgumentException("The edges do not join: " + list);
                }
            }
            return new Path(dataTree, list.isEmpty() ? dataTree.getRootVertex() : list.get(0).getOrigin(), list);
        }

        public DFDataTree getDataTree() {
            return dataTree;
        }

        public Vertex getStartVertex() {
            return start;
        }

        public Vertex getEndVertex() {
            return edges.isEmpty() ? start : edges.get(edges.size() - 1).getDestination();
        }

        public List<Edge> getEdges() {
            return edges;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Path && dataTree.equals(((Path) o).dataTree) && start.equals(((Path) o).start)
                    && edges.equals(((Path) o).edges);
        }

        @Override
        public int hashCode() {
            return start.hashCode() * 31 + edges.hashCode();
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("Path[").append(start.getEntity().getName());
            for (Edge e : edges) {
                b.append(" > ").append(e.getDestination().getEntity().getName());
            }
            return b.append(']').toString();
        }
    }
}
