/*
 * Draws histogram bins as stacked bars, one series per data set, taking colours from
 * ChartSeries.Info. Every series in the bin under the mouse gets a distinct paint. A tooltip on
 * any bar shows the bin's total over all series and its share of all counted objects.
 * setHoveredBin can be called between paints to move the highlight.
 */
package com.im.ijc.widgets.chart.histogram;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.im.ijc.widgets.chart.ChartSeries;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;

final class StackedHistogramBinPainter extends StackedXYBarRenderer {

    /**
     * Volatile so that a hover change made on one thread is seen by the painting thread; null
     * means no bin is highlighted.
     */
    private volatile Integer hoveredBin;
    private final ChartSeries.Info chartSeriesInfo;

    StackedHistogramBinPainter(ChartSeries.Info chartSeriesInfo, Integer hoveredBin) {
        this.chartSeriesInfo = chartSeriesInfo;
        this.hoveredBin = hoveredBin;
        setBarPainter(new StandardXYBarPainter());
        setShadowVisible(false);
        setDrawBarOutline(true);
        setBaseOutlineStroke(new BasicStroke(1f));
        setSeriesVisibleInLegend(0, false, false);
        setBaseToolTipGenerator(new BinToolTipGenerator());
    }

    @Override
    public Paint getSeriesPaint(final int series) {
        return chartSeriesInfo.getPaintForSeries(series);
    }

    @Override
    public Paint getItemPaint(final int series, final int bin) {
        // The item index is used as the bin number, so every series in the dataset must have one
        // item per bin, in the same order.
        return chartSeriesInfo.getPaintForSeries(series, isHoveredBin(bin));
    }

    @Override
    public boolean isSeriesVisibleInLegend(int series) {
        return chartSeriesInfo.isSeriesVisibleInLegend(series);
    }

    private boolean isHoveredBin(final Integer bin) {
        return Objects.equal(hoveredBin, bin);
    }

    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
            XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis,
            XYDataset dataset, int series, int item,
            CrosshairState crosshairState, int pass) {
        // Hidden series are skipped before the stacked renderer draws them.
        if (!isSeriesVisible(series)) {
            return;
        }
        super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis,
                dataset, series, item, crosshairState, pass);
    }

    void setHoveredBin(final Integer hoveredBin) {
        this.hoveredBin = hoveredBin;
    }

    private class BinToolTipGenerator implements XYToolTipGenerator {

        private final Map<Integer, String> binsTooltips = Maps.newHashMap();
        // caching
        private int totalCount;
        private XYDataset lastDataSet;

        @Override
        public String generateToolTip(XYDataset dataset, final int series, final int bin) {
            // The dataset is compared by identity. Any new dataset instance resets the cached
            // tooltips and recounts the total of all y values across every series and item.
            if (lastDataSet != dataset) {
                // dataset changed, reset the cache
                lastDataSet = dataset;
                binsTooltips.clear();
                totalCount = 0;
                for (int i = 0; i < dataset.getSeriesCount(); i++) {
                    for (int j = 0; j < dataset.getItemCount(i); j++) {
                        totalCount += ((Number) dataset.getY(i, j)).intValue();
                    }
                }
            }
            String tooltip = binsTooltips.get(bin);
            if (tooltip == null) {
                int binHeight = 0;
                for (int i = 0; i < dataset.getSeriesCount(); i++) {
                    binHeight += (int) dataset.getYValue(i, bin);
                }
                // E.g. series with bin heights [2, 3] and [1, 4] give a total of 10; bin 1 sums to
                // 7 and shows "7 (70.00%)".
                final double percentage = (double) binHeight / totalCount * 100;
                tooltip = String.format("%d (%.2f%%)", binHeight, percentage);
                // Cached by bin alone, since the text sums all series and is the same whichever
                // series is hovered.
                binsTooltips.put(bin, tooltip);
            }
            return tooltip;
        }
    }
}
