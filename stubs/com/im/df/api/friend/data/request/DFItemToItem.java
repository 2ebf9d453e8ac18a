/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.friend.data.request;

import com.chemaxon.ijc.commons.datarequest.api.DataTree;
import com.chemaxon.ijc.commons.datarequest.api.Entity;
import com.chemaxon.ijc.commons.datarequest.api.Vertex;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;

/** Converts data framework items to data request items. */
public final class DFItemToItem {

    private DFItemToItem() {
    }

    public static DataTree createDataTree(DFDataTree dfDataTree) {
        return new DataTree(createVertex(dfDataTree.getRootVertex(), null));
    }

    public static Entity createEntity(DFEntity entity) {
        return new Entity(entity.getId(), entity.getName());
    }

    private static Vertex createVertex(DFDataTree.Vertex dfVertex, Vertex parent) {
        Vertex v = new Vertex(createEntity(dfVertex.getEntity()), parent);
        for (DFDataTree.Edge e : dfVertex.getEdges()) {
            createVertex(e.getDestination(), v);
        }
        return v;
    }
}
