/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.nodes;

import com.im.df.api.ddl.DFView;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.lookup.Lookups;

/** Makes the nodes that stand for data framework objects in the host. */
public final class NodesConfig {

    private final DFView view;

    private NodesConfig(DFView view) {
        this.view = view;
    }

    public static NodesConfig newInstance(DFView view) {
        return new NodesConfig(view);
    }

    /** A node for the view: its lookup holds the view and a {@link SchemaProviderCookie}. */
    public Node createRootNode() {
        SchemaProviderCookie schema = SchemaProviderCookie.of(view.getDataTree().getSchema());
        AbstractNode node = new AbstractNode(Children.LEAF, Lookups.fixed(view, schema));
        node.setName(view.getName());
        return node;
    }
}
