/* Stand-in for the host application's data request API (not available): written from this project's callers. */
package com.chemaxon.ijc.commons.datarequest.api;

/** A tree of entities that data requests and responses refer to. */
public final class DataTree {

    private final Vertex rootVertex;

    public DataTree(Vertex rootVertex) {
        this.rootVertex = rootVertex;
    }

    public Vertex getRootVertex() {
        return rootVertex;
    }
}
