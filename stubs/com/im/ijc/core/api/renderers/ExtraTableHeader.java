/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import com.im.ijc.core.api.views.ViewMode;

import java.awt.Component;

/** A renderer that adds a component under the column header (found in the renderer's lookup). */
public interface ExtraTableHeader {

    /** The extra component for the mode, or null for none. */
    Component getExtraHeaderComponent(ViewMode mode);
}
