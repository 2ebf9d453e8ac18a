/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.cookie;

import com.im.ijc.core.api.views.IJCWidget;

import org.openide.nodes.Node;

/** Put into the lookup of a node that stands for a widget. */
public interface IJCWidgetCookie extends Node.Cookie {

    IJCWidget getWidget();
}
