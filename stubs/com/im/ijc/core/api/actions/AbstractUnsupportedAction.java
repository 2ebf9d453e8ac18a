/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import org.openide.nodes.Node;

/**
 * A host action whose work (schema editing, conditional formatting, ...) the stand-in does not
 * have: it is listed in menus but always disabled.
 */
abstract class AbstractUnsupportedAction extends AbstractIJCWidgetCookieAction {

    private final String name;

    AbstractUnsupportedAction(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        return false;
    }

    @Override
    protected void performAction(Node[] nodes) {
    }
}
