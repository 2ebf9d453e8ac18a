/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

import java.beans.PropertyChangeListener;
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

        /** Fires "valid". */
        void addPropertyChangeListener(PropertyChangeListener l);

        void removePropertyChangeListener(PropertyChangeListener l);
    }

    interface Edge {

        DFRelationship.Direction getRelationshipDir();

        Vertex getOrigin();

        Vertex getDestination();
    }
}
