/*
 * Builds and fills a MultiEntityDataResponse for a set of DF data-tree vertices.
 * startViewDataRequest converts the DF data tree of the first vertex into a request DataTree. It
 * then maps each DF vertex to the request vertex with the same entity id. updateViewDataRequest
 * takes such a response and an EntityDataResponse, and adds the latter only when its entity is
 * among the response's transitive vertices or matches one of the given vertices by id.
 */
package com.im.ijc.widgets.common;

import com.chemaxon.ijc.commons.datarequest.api.DataTree;
import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.MultiEntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.Vertex;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.friend.data.request.DFItemToItem;

import java.util.Set;

public final class ViewDataConsumers {
    private ViewDataConsumers() {
    }

    /**
     * Only the first vertex's DFDataTree is converted, so all vertices are taken to belong to that
     * tree. An empty iterable fails checkState with IllegalStateException. The iterable is walked
     * twice, so it must be re-iterable. Vertices with the same entity id collapse into one entry
     * of the hash set.
     */
    public static MultiEntityDataResponse startViewDataRequest(Iterable<DFDataTree.Vertex> dfVertices) {
        Preconditions.checkState(dfVertices.iterator().hasNext(), "VertexStates are empty.");
        DFDataTree dfDataTree = dfVertices.iterator().next().getDataTree();
        DataTree dataTree = DFItemToItem.createDataTree(dfDataTree);
        Vertex rootVertex = dataTree.getRootVertex();
        Set<Vertex> vertices = Sets.newHashSet();
        for (DFDataTree.Vertex vertex : dfVertices) {
            vertices.add(rootVertex.findVertex(vertex.getEntity().getId()));
        }
        return new MultiEntityDataResponse(dataTree, vertices);
    }

    /**
     * The two checks compare differently. Transitive vertices match on whole-entity equals, while
     * the given vertices match on entity id only. A response that matches neither is dropped
     * without any signal. Null arguments fail with NullPointerException before any check runs.
     */
    public static void updateViewDataRequest(EntityDataResponse entityResponse, MultiEntityDataResponse multiEntityResponse, Iterable<DFDataTree.Vertex> vertices) {
        Preconditions.checkNotNull(entityResponse, "etyResponse");
        Preconditions.checkNotNull(multiEntityResponse, "multiEntityResponse");
        Preconditions.checkNotNull(vertices, "vertexStates");
        boolean usedTransitively = Iterables.any(multiEntityResponse.getTransitiveVertices(), new Predicate<Vertex>() {
            @Override
            public boolean apply(Vertex vs) {
                return vs.getEntity().equals(entityResponse.getEntity());
            }
        });
        boolean usedDirectly = Iterables.any(vertices, new Predicate<DFDataTree.Vertex>() {
            @Override
            public boolean apply(DFDataTree.Vertex v) {
                return v.getEntity().getId().equals(entityResponse.getEntity().getId());
            }
        });
        if (usedTransitively || usedDirectly) {
            multiEntityResponse.add(entityResponse);
        }
    }
}
