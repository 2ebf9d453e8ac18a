/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import java.awt.Component;
import java.awt.Dimension;

/** A renderer that can show a value in a separate viewer. */
public interface IJCWidgetRendererViewable {

    Component createViewer(Object value);

    Dimension getPreferredViewerSize(Object value);
}
