/*
 * Chart panel that installs a StackedHistogramBinPainter as the XY plot renderer, starting from
 * the widget's current hovered bin. Histogram later casts the renderer back to this type to update
 * the hover.
 */
package com.im.ijc.widgets.chart.histogram;

import com.im.ijc.widgets.chart.IJCJFreeChart;
import com.im.ijc.widgets.chart.XYIJCChartPanel;

import org.jfree.chart.plot.XYPlot;

/**
 * Chart panel for displaying a histogram
 */
public final class HistogramChartPanel
        extends
        XYIJCChartPanel<HistogramModel.PointData, HistogramSettings, XYPlot> {

    private final StackedHistogramBinPainter stackedHistogramPainter;

    public HistogramChartPanel(final IJCJFreeChart chart,
            final Histogram chartWidget) {
        super(chart, chartWidget, false);
        stackedHistogramPainter = new StackedHistogramBinPainter(this,
                chartWidget.getHovered());
        getChart().getXYPlot().setRenderer(stackedHistogramPainter);
    }
}
