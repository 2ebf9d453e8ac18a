/*
 * Adds one drawing step to a JFreeChart XYPlot: after the normal rendering for a dataset index, a
 * ScatterDataPointRenderer at that index draws over the result.
 */
package com.im.ijc.widgets.chart.scatter;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * An <code>XYPlot</code> that lets a <code>ScatterDataPointRenderer</code> draw on top after the regular rendering.
 */
public final class ScatterXYPlot extends XYPlot {

    public ScatterXYPlot(NumberAxis xAxis, NumberAxis yAxis) {
        // No dataset or renderer is given here; both start out null.
        super(null, xAxis, yAxis, null);
    }

    @Override
    public boolean render(Graphics2D g2, Rectangle2D dataArea, int index,
            PlotRenderingInfo info, CrosshairState crosshairState) {
        // Items are drawn first so the post-render output lands on top; postRender gets the
        // primary dataset and axes rather than those for index, and the super result is returned
        // unchanged.
        final boolean anyDataRendered = super.render(g2, dataArea, index, info, crosshairState);
        XYItemRenderer renderer = getRenderer(index);
        if (renderer instanceof ScatterDataPointRenderer) {
            ((ScatterDataPointRenderer) renderer).postRender(g2, this, getDataset(), getDomainAxis(), dataArea, getRangeAxis(), crosshairState);
        }
        return anyDataRendered;
    }

}
