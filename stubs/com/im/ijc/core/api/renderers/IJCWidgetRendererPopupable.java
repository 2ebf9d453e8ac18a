/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import javax.swing.JPopupMenu;

/** A renderer with its own popup menu. */
public interface IJCWidgetRendererPopupable {

    JPopupMenu getPopup();
}
