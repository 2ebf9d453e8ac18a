/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.cookie;

import org.openide.nodes.Node;

/** Gives the renderer of the field a node stands for. */
public interface RendererCookie extends Node.Cookie {

    Object getRenderer();
}
