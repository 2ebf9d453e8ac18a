/*
 * Builds the JFreeChart panels for the histogram, scatter, radar and box-plot widgets. For each
 * kind, a private builder sets up the plot and wraps it with IJCJFreeChart.newChart. The
 * execution-mode method passes that chart and the widget model to a dedicated panel class. The
 * build-mode method instead hands the chart to createBuildModePanel, which returns a plain,
 * transparent ChartPanel. The two XY charts share their pan and shadow settings through
 * setDefaultsForXYPlot.
 */
package com.im.ijc.widgets.chart;

import com.im.ijc.widgets.chart.boxplot.BoxPlot;
import com.im.ijc.widgets.chart.boxplot.BoxPlotChartPanel;
import com.im.ijc.widgets.chart.boxplot.IJCBoxAndWhiskerRenderer;
import com.im.ijc.widgets.chart.histogram.Histogram;
import com.im.ijc.widgets.chart.histogram.HistogramChartPanel;
import com.im.ijc.widgets.chart.radar.IJCSpiderWebPlot;
import com.im.ijc.widgets.chart.radar.RadarChart;
import com.im.ijc.widgets.chart.radar.RadarChartPanel;
import com.im.ijc.widgets.chart.scatter.ScatterPlot;
import com.im.ijc.widgets.chart.scatter.ScatterPlotChartPanel;
import com.im.ijc.widgets.chart.scatter.ScatterXYPlot;

import java.awt.BasicStroke;
import java.awt.Dimension;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * Factory for creating the supported charts.
 * For each chart this factory provides two methods:
 * one for build mode and another for execution mode.
 */
public final class IJCChartFactory {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private IJCChartFactory() {
    }


    public static HistogramChartPanel createHistogramPanel(Histogram histogram) {
        IJCJFreeChart chart = createHistogramChart();
        HistogramChartPanel panel = new HistogramChartPanel(chart, histogram);
        // Chart mouse events from this panel go to the histogram model.
        panel.addChartMouseListener(histogram);
        return panel;
    }


    public static ChartPanel createBuildModeHistogramPanel(Histogram histogram) {
        IJCJFreeChart chart = createHistogramChart();
        return createBuildModePanel(chart);
    }


    private static IJCJFreeChart createHistogramChart() {
        // Dataset, domain axis and range axis start as null; only the stacked bar renderer is
        // fixed here.
        XYPlot plot = new XYPlot(null, null, null, new StackedXYBarRenderer());
        plot.setShadowGenerator(null);

        IJCJFreeChart chart = IJCJFreeChart.newChart(plot);
        setDefaultsForXYPlot(chart);
        return chart;
    }


    public static ScatterPlotChartPanel createScatterPlotPanel(ScatterPlot scatterPlot) {
        return new ScatterPlotChartPanel(createScatterPlotChart(), scatterPlot);
    }


    public static ChartPanel createBuildModeScatterPlotPanel(ScatterPlot scatterPlot) {
        return createBuildModePanel(createScatterPlotChart());
    }


    private static IJCJFreeChart createScatterPlotChart() {
        XYPlot plot = new ScatterXYPlot(null, null);
        // The flags turn lines off and shapes on, so each point is drawn as a separate marker
        // without connecting lines.
        plot.setRenderer(new XYLineAndShapeRenderer(false, true));
        plot.setOrientation(PlotOrientation.VERTICAL);

        IJCJFreeChart chart = IJCJFreeChart.newChart(plot);
        setDefaultsForXYPlot(chart);
        return chart;
    }


    public static RadarChartPanel createRadarChartPanel(RadarChart radarChart) {
        // The legend is shown in execution mode, while the build-mode variant passes false.
        IJCJFreeChart chart = createRadarChart(true);
        return new RadarChartPanel(chart, radarChart);
    }


    public static ChartPanel createBuildModeRadarChartPanel(RadarChart radarChart) {
        IJCJFreeChart chart = createRadarChart(false);
        // The cast holds because createRadarChart always builds an IJCSpiderWebPlot.
        IJCSpiderWebPlot plot = (IJCSpiderWebPlot) chart.getPlot();
        // zero-width outline for the spiderweb's heads
        plot.setHeadOutlineStroke(new BasicStroke(0));
        // hide the spiderweb's heads
        plot.setHeadPercent(0);
        return createBuildModePanel(chart);
    }


    private static IJCJFreeChart createRadarChart(boolean legendVisible) {
        IJCSpiderWebPlot plot = new IJCSpiderWebPlot();
        // The radar axes are laid out starting from a 25 degree angle.
        plot.setStartAngle(25.0);
        plot.setDrawOutOfRangePoints(true);
        plot.setToolTipGenerator(new StandardCategoryToolTipGenerator());

        IJCJFreeChart chart = IJCJFreeChart.newChart(plot);
        // With false, the legend is left as newChart configured it rather than being hidden
        // explicitly.
        if (legendVisible) {
            chart.setLegendVisible(true);
        }

        return chart;
    }


    public static BoxPlotChartPanel createBoxPlotPanel(BoxPlot boxPlot) {
        CategoryPlot plot = new CategoryPlot();
        IJCJFreeChart chart = createBoxPlotChart(plot);
        // The domain axis is set after the chart is created; this works because the chart holds
        // the same plot by reference.
        plot.setDomainAxis(new CategoryAxis());
        BoxPlotChartPanel panel = new BoxPlotChartPanel(chart, boxPlot);
        panel.addChartMouseListener(boxPlot);
        return panel;
    }


    /**
     * The caller supplies the plot, and unlike the execution path no domain axis is assigned here.
     */
    public static ChartPanel createBuildModeBoxPlotPanel(CategoryPlot plot) {
        IJCJFreeChart chart = createBoxPlotChart(plot);
        return createBuildModePanel(chart);
    }


    private static IJCJFreeChart createBoxPlotChart(CategoryPlot plot) {
        IJCJFreeChart chart = IJCJFreeChart.newChart(plot);
        plot.setShadowGenerator(null);
        // This replaces any renderer the passed plot already had, including one on a
        // caller-supplied plot in build mode.
        plot.setRenderer(new IJCBoxAndWhiskerRenderer());
        return chart;
    }


    private static ChartPanel createBuildModePanel(JFreeChart chart) {
        ChartPanel buildModePanel = new ChartPanel(chart);
        buildModePanel.setOpaque(false);
        // Preferred size is 400 by 250 pixels, and the opacity setting above lets the background
        // show through.
        buildModePanel.setPreferredSize(new Dimension(400, 250));
        return buildModePanel;
    }


    /**
     * getXYPlot requires an XYPlot-based chart, which both callers supply (StackedXYBarRenderer
     * plot and ScatterXYPlot).
     */
    private static void setDefaultsForXYPlot(JFreeChart chart) {
        // Pannable XY-plot on both axes
        chart.getXYPlot().setDomainPannable(true);
        chart.getXYPlot().setRangePannable(true);

        // no shadow generator
        chart.getXYPlot().setShadowGenerator(null);
    }

}
