/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;
import java.util.Comparator;

/** Helpers for data tree vertices. */
public final class Vertices {

    private Vertices() {
    }

    /** Orders vertices by their depth below the root: the root first, then its children, ... */
    public static final class DataTreeLevelComparator implements Comparator<DFDataTree.Vertex> {

        private final DFDataTree.Vertex root;

        public DataTreeLevelComparator(DFDataTree.Vertex root) {
            this.root = root;
        }

        @Override
        public int compare(DFDataTree.Vertex a, DFDataTree.Vertex b) {
            return Integer.compare(depth(a), depth(b));
        }

        private int depth(DFDataTree.Vertex v) {
            int depth = 0;
            for (DFDataTree.Vertex p = v; p != root; p = p.getIncomingEdge().getOrigin()) {
                if (p.getIncomingEdge() == null) {
                    throw new IllegalArgumentException(v + " is not below " + root);
                }
                depth++;
            }
            return depth;
        }
    }
}
