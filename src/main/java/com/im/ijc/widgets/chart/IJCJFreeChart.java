/*
 * Builds a JFreeChart with no main title and no built-in legend, then styles it through the shared
 * chart theme. `newChart` is the only way to create an instance. Before applying the theme, it
 * rewrites the global ChartFactory theme's four fonts to SansSerif, so later charts that use that
 * theme get the same fonts. When the legend is shown it is placed on the right. The overridden
 * `drawTitle` lays out each title in a right-hand strip capped at a third of the chart width and
 * shrinks the remaining chart area by that strip.
 */
package com.im.ijc.widgets.chart;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartTheme;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.Size2D;
import org.openide.util.NbBundle;

public final class IJCJFreeChart extends JFreeChart {

    private static final Logger LOG = Logger.getLogger(IJCJFreeChart.class.getName());

    /**
     * The theme fonts must be changed before `applyCurrentTheme` so this chart picks them up. The
     * background is cleared afterwards because applying the theme sets its own background paint.
     */
    static IJCJFreeChart newChart(Plot plot) {
        IJCJFreeChart chart = new IJCJFreeChart(plot);
        setThemeFonts();
        ChartUtilities.applyCurrentTheme(chart);
        adjustBackgroundColor(chart);
        return chart;
    }

    private IJCJFreeChart(Plot plot) {
        // Passing a null title and false for the legend means the chart starts with no titles.
        // `setLegendVisible` adds a legend later.
        super(null, null, plot, false);
    }

    /**
     * Only `StandardChartTheme` exposes font setters. Any other theme is left unchanged and a
     * warning names its class.
     */
    private static void setThemeFonts() {
        ChartTheme chartTheme = ChartFactory.getChartTheme();
        if (chartTheme instanceof StandardChartTheme) {
            StandardChartTheme standardChartTheme = (StandardChartTheme) chartTheme;
            standardChartTheme.setExtraLargeFont(deriveFont(standardChartTheme.getExtraLargeFont()));
            standardChartTheme.setLargeFont(deriveFont(standardChartTheme.getLargeFont()));
            standardChartTheme.setRegularFont(deriveFont(standardChartTheme.getRegularFont()));
            standardChartTheme.setSmallFont(deriveFont(standardChartTheme.getSmallFont()));
        } else {
            LOG.log(Level.WARNING, NbBundle.getMessage(IJCJFreeChart.class, "MSG_UnexpectedTheme", // NOI18N
                    chartTheme.getClass().getName()));
        }
    }

    private static Font deriveFont(Font font) {
        // Style and point size are kept, so a bold 14pt font becomes bold 14pt SansSerif.
        return new Font("SansSerif", font.getStyle(), font.getSize());
    }

    private static void adjustBackgroundColor(JFreeChart chart) {
        // With a null background paint the chart fills no background, so whatever lies behind it
        // shows through.
        chart.setBackgroundPaint(null);
    }

    public void setLegendVisible(boolean visible) {
        // Removing the current legend first means repeated calls with true leave exactly one
        // legend.
        removeLegend();
        if (visible) {
            LegendTitle legend = new LegendTitle(this.getPlot());
            legend.setPosition(RectangleEdge.RIGHT);
            addLegend(legend);
            legend.addChangeListener(this);
        }
    }

    @Override
    protected EntityCollection drawTitle(Title title, Graphics2D g2,
            Rectangle2D chartArea, boolean entities) {

        // A zero or negative width or height draws nothing and leaves `chartArea` untouched.
        // Returning null reports no entities for the title even when `entities` is true.
        double chartAreaW = chartArea.getWidth();
        if (chartAreaW <= 0) {
            return null;
        }
        double chartAreaH = chartArea.getHeight();
        if (chartAreaH <= 0) {
            return null;
        }

        // Width and height may each range from zero up to the full area, so the title picks its
        // natural size within the chart.
        RectangleConstraint constraint = new RectangleConstraint(
                chartAreaW, new Range(0.0, chartAreaW),
                LengthConstraintType.RANGE,
                chartAreaH, new Range(0.0, chartAreaH),
                LengthConstraintType.RANGE);

        Size2D suggestedSize = title.arrange(g2, constraint);

        double legendX = chartArea.getMaxX() - suggestedSize.getWidth();
        double legendW = suggestedSize.getWidth();

        // the legend takes at most a third of the chart width
        double maxLegendW = .33 * chartArea.getWidth();
        // For example, with a 600-wide chart and a legend that wants 250, the cap is 198. The
        // legend gets width 198 starting 198 before the right edge, and the chart area keeps 402.
        if (legendW > maxLegendW) {
            legendX = chartArea.getMaxX() - maxLegendW;
            legendW = maxLegendW;
        }

        Rectangle2D legendArea = new Rectangle2D.Double(
                legendX, chartArea.getY(), legendW,
                chartAreaH);

        // `chartArea` is changed in place, and the caller lays out the plot in what is left. The
        // strip always spans the full height, whatever position the title declares.
        chartArea.setRect(chartArea.getX(), chartArea.getY(),
                chartAreaW - legendW, chartAreaH);

        title.draw(g2, legendArea);

        return null;

    }

}
