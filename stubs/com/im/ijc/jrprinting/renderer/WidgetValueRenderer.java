/* Stand-in for the host application's printing support (not available): written from this project's callers. */
package com.im.ijc.jrprinting.renderer;

import com.im.ijc.core.api.renderers.IJCWidgetPrintRenderer;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.renderers.AbstractRenderer;
import net.sf.jasperreports.renderers.Graphics2DRenderable;

/**
 * The image of one report row's value: report expressions make it from a widget's print
 * renderer and the row, and JasperReports lets it draw when it exports the page.
 */
public class WidgetValueRenderer extends AbstractRenderer implements Graphics2DRenderable {

    private static final long serialVersionUID = 1L;

    private final transient IJCWidgetPrintRenderer renderer;
    private final transient Object rowId;

    public WidgetValueRenderer(IJCWidgetPrintRenderer renderer, Object rowId) {
        this.renderer = renderer;
        this.rowId = rowId;
    }

    @Override
    public void render(JasperReportsContext context, Graphics2D g, Rectangle2D rect) {
        renderer.render(g, rect, rowId);
    }
}
