/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.views.IJCWidget;

import org.openide.nodes.Node;

/** An action that does its work on the widget of the activated nodes. */
abstract class AbstractWidgetAction extends AbstractIJCWidgetCookieAction {

    private final String name;

    AbstractWidgetAction(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    protected void performAction(Node[] nodes) {
        IJCWidget widget = findWidget(nodes);
        if (widget != null) {
            perform(widget);
        }
    }

    protected abstract void perform(IJCWidget widget);
}
