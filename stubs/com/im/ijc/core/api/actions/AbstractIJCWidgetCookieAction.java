/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.views.IJCWidget;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.NodeAction;

/**
 * Base of the actions on the widget of the activated nodes: the widget comes from the first node
 * with an {@link IJCWidgetCookie}.
 */
public abstract class AbstractIJCWidgetCookieAction extends NodeAction {

    /** The widget of the first node that has an {@link IJCWidgetCookie}, or null. */
    protected IJCWidget findWidget(Node[] nodes) {
        if (nodes == null) {
            return null;
        }
        for (Node n : nodes) {
            IJCWidgetCookie c = n.getLookup().lookup(IJCWidgetCookie.class);
            if (c != null && c.getWidget() != null) {
                return c.getWidget();
            }
        }
        return null;
    }

    /** Whether the action applies to the widget; by default to every widget. */
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        return widget != null;
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        IJCWidget widget = findWidget(activatedNodes);
        return widget != null && enableAccordingToCurrentSelection(widget);
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
}
