/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** Draws a widget's value for one report row (see jrprinting.renderer.WidgetValueRenderer). */
public interface IJCWidgetPrintRenderer {

    /** Draws the value of the row into the rectangle. */
    void render(Graphics2D g2d, Rectangle2D rect, Object rowId);
}
