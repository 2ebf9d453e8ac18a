/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFSchema;

import org.openide.nodes.Node;

/** Gives the schema (through its provider) that a node belongs to. */
public interface SchemaProviderCookie extends Node.Cookie {

    /**
     * @param connect whether to connect to the schema when not yet connected (ignored here: the
     *      in-memory schema is always connected)
     */
    SchemaProvider getSchemaProvider(boolean connect);

    interface SchemaProvider {

        SchemaState getState();
    }

    interface SchemaState {

        DFSchema getSchema();
    }

    /** A cookie for an already open schema. */
    static SchemaProviderCookie of(final DFSchema schema) {
        final SchemaState state = () -> schema;
        final SchemaProvider provider = () -> state;
        return connect -> provider;
    }
}
