/*
 * Extends the stock spider web plot so that each axis maps its own value range onto the radius.
 * Every draw first recomputes the per-axis lower and upper values; the overridden drawRadarPoly
 * and drawLabel then read those arrays while the superclass draws. The setters store the option
 * and fire a change event so the chart repaints.
 */
package com.im.ijc.widgets.chart.radar;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.util.TableOrder;

/**
 * Spider web plot whose every axis has its own scale: an origin (the value at the centre) and a
 * maximum (the value at the end of the axis), each either set or automatic (null). Automatic
 * origin is 0, or the axis' smallest value when that is negative; automatic maximum is the axis'
 * largest value. It can also draw ticks with values along the axes, outline the points (heads)
 * with a stroke of their own, and either draw values out of the axis range at the nearest end of
 * the axis or leave them out.
 */
public class IJCSpiderWebPlot extends SpiderWebPlot {

    /**
     * Ticks sit at 1/4, 2/4, 3/4 and 4/4 of the axis length. The centre gets no tick.
     */
    private static final int TICK_COUNT = 4;

    /**
     * In pixels. Tick labels are placed at twice this distance from the axis.
     */
    private static final double TICK_HALF_LENGTH = 3.0;

    /**
     * Keyed by category index. Storing null has the same effect as never setting a value: the axis
     * is automatic.
     */
    private final Map<Integer, Double> origins = new HashMap<>();

    private final Map<Integer, Double> maxValues = new HashMap<>();

    /** Null: the heads are outlined with the series outline stroke. */
    private transient Stroke headOutlineStroke;

    private boolean drawOutOfRangePoints;

    private boolean axisTickVisible;

    /** Lower and upper value of each axis, computed at the start of every draw. */
    private double[] axisLower = new double[0];

    private double[] axisUpper = new double[0];

    public void setOrigin(int axis, Double origin) {
        origins.put(axis, origin);
        fireChangeEvent();
    }

    public void setMaxValue(int axis, Double maxValue) {
        maxValues.put(axis, maxValue);
        fireChangeEvent();
    }

    public void setHeadOutlineStroke(Stroke stroke) {
        this.headOutlineStroke = stroke;
        fireChangeEvent();
    }

    public void setDrawOutOfRangePoints(boolean drawOutOfRangePoints) {
        this.drawOutOfRangePoints = drawOutOfRangePoints;
        fireChangeEvent();
    }

    public void setAxisTickVisible(boolean axisTickVisible) {
        this.axisTickVisible = axisTickVisible;
        fireChangeEvent();
    }

    @Override
    public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState,
            PlotRenderingInfo info) {
        // This must run before super.draw, which calls drawLabel and drawRadarPoly, and both of
        // those read the new ranges.
        computeAxisRanges();
        super.draw(g2, area, anchor, parentState, info);
    }

    private boolean byRow() {
        return getDataExtractOrder() == TableOrder.BY_ROW;
    }

    private void computeAxisRanges() {
        CategoryDataset dataset = getDataset();
        if (DatasetUtilities.isEmptyOrNull(dataset)) {
            return;
        }
        // In row order each row is a series and each column an axis; in column order it is the
        // other way around.
        int seriesCount = byRow() ? dataset.getRowCount() : dataset.getColumnCount();
        int catCount = byRow() ? dataset.getColumnCount() : dataset.getRowCount();
        axisLower = new double[catCount];
        axisUpper = new double[catCount];
        for (int cat = 0; cat < catCount; cat++) {
            // Starting min at 0 makes the automatic origin 0 unless some value is negative.
            // Starting max at minus infinity marks an axis with no values.
            double min = 0.0;
            double max = Double.NEGATIVE_INFINITY;
            for (int series = 0; series < seriesCount; series++) {
                Number value = getPlotValue(series, cat);
                if (value != null) {
                    min = Math.min(min, value.doubleValue());
                    max = Math.max(max, value.doubleValue());
                }
            }
            Double origin = origins.get(cat);
            Double maxValue = maxValues.get(cat);
            axisLower[cat] = origin != null ? origin : min;
            axisUpper[cat] = maxValue != null ? maxValue : max;
            // The negated comparison also catches an infinite upper bound. For example, origin 5
            // with a set maximum of 5 gives the range 5 to 6.
            if (!(axisUpper[cat] > axisLower[cat])) {
                // No data, or a range of zero or less: one unit above the origin.
                axisUpper[cat] = axisLower[cat] + 1.0;
            }
        }
    }

    private double getAngle(int cat, int catCount) {
        // Degrees. The factor is the rotation's sign. For example, 5 axes with axis 2 and a factor
        // of 1 give the start angle plus 144.
        return getStartAngle() + (getDirection().getFactor() * cat * 360 / catCount);
    }

    /**
     * Draws the label of the axis, and its ticks when they are visible.
     */
    @Override
    protected void drawLabel(Graphics2D g2, Rectangle2D plotArea, double value, int cat, double startAngle,
            double extent) {
        super.drawLabel(g2, plotArea, value, cat, startAngle, extent);
        // The length check skips ticks when the category index is beyond the arrays computed at
        // the last draw.
        if (axisTickVisible && cat < axisLower.length) {
            drawAxisTicks(g2, plotArea, cat, startAngle);
        }
    }

    private void drawAxisTicks(Graphics2D g2, Rectangle2D plotArea, int cat, double angle) {
        Composite savedComposite = g2.getComposite();
        // Full opacity makes tick marks and labels ignore any translucent composite already set on
        // the graphics. The saved composite is restored at the end.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        // The tick labels use the axis label font, two points smaller.
        Font font = getLabelFont().deriveFont(getLabelFont().getSize2D() - 2.0f);
        g2.setFont(font);
        double step = (axisUpper[cat] - axisLower[cat]) / TICK_COUNT;
        NumberFormat format = NumberFormat.getNumberInstance();
        // The digit count follows the step size. A step of 2.5 has a log10 floor of 0, giving 1
        // digit; 0.25 gives 2 digits; 250 gives max(0, -1), which is 0 digits.
        format.setMaximumFractionDigits(Math.max(0, 1 - (int) Math.floor(Math.log10(step))));
        double rad = Math.toRadians(angle);
        // Unit vector across the axis, in screen coordinates.
        double dx = -Math.sin(rad);
        double dy = -Math.cos(rad);
        for (int i = 1; i <= TICK_COUNT; i++) {
            // Tick i marks the value lower + i * step, so the last tick shows the axis' upper
            // value. For example, a range of 0 to 10 gives ticks at 2.5, 5, 7.5 and 10.
            Point2D p = getWebPoint(plotArea, angle, (double) i / TICK_COUNT);
            g2.setPaint(getAxisLinePaint());
            g2.setStroke(getAxisLineStroke());
            g2.draw(new Line2D.Double(p.getX() - dx * TICK_HALF_LENGTH, p.getY() - dy * TICK_HALF_LENGTH,
                    p.getX() + dx * TICK_HALF_LENGTH, p.getY() + dy * TICK_HALF_LENGTH));
            g2.setPaint(getLabelPaint());
            g2.drawString(format.format(axisLower[cat] + i * step),
                    (float) (p.getX() + dx * 2 * TICK_HALF_LENGTH),
                    (float) (p.getY() + dy * 2 * TICK_HALF_LENGTH));
        }
        g2.setComposite(savedComposite);
    }

    /**
     * Draws one series as the stock plot does, but places each value on its axis' own scale.
     */
    @Override
    protected void drawRadarPoly(Graphics2D g2, Rectangle2D plotArea, Point2D centre, PlotRenderingInfo info,
            int series, int catCount, double headH, double headW) {
        Polygon polygon = new Polygon();
        // Hotspots are collected only when rendering info is given, for example for tooltips.
        EntityCollection entities = info == null ? null : info.getOwner().getEntityCollection();
        CategoryDataset dataset = getDataset();

        for (int cat = 0; cat < catCount; cat++) {
            Number dataValue = getPlotValue(series, cat);
            // A missing value adds no vertex, so the polygon joins the neighbouring axes directly.
            if (dataValue == null) {
                continue;
            }
            // For example, with lower 0, upper 10 and a value of 15, the fraction is 1.5. That
            // point is either skipped or clamped to 1.0, the end of the axis. The divisor is never
            // zero, because computeAxisRanges keeps upper above lower.
            double fraction = (dataValue.doubleValue() - axisLower[cat]) / (axisUpper[cat] - axisLower[cat]);
            if (fraction < 0.0 || fraction > 1.0) {
                if (!drawOutOfRangePoints) {
                    continue;
                }
                fraction = Math.max(0.0, Math.min(1.0, fraction));
            }
            Point2D point = getWebPoint(plotArea, getAngle(cat, catCount), fraction);
            // Coordinates are truncated to int, so polygon vertices can sit up to a pixel off the
            // head centres, which use doubles.
            polygon.addPoint((int) point.getX(), (int) point.getY());

            Paint paint = getSeriesPaint(series);
            Stroke outlineStroke = headOutlineStroke != null ? headOutlineStroke : getSeriesOutlineStroke(series);
            Ellipse2D head = new Ellipse2D.Double(point.getX() - headW / 2, point.getY() - headH / 2, headW, headH);
            g2.setPaint(paint);
            g2.fill(head);
            g2.setStroke(outlineStroke);
            g2.setPaint(getSeriesOutlinePaint(series));
            g2.draw(head);

            if (entities != null) {
                // Maps the series and axis back to dataset row and column for the active extract
                // order, so tooltips and URLs name the right cell.
                int row = byRow() ? series : cat;
                int col = byRow() ? cat : series;
                String tip = getToolTipGenerator() == null ? null
                        : getToolTipGenerator().generateToolTip(dataset, row, col);
                String url = getURLGenerator() == null ? null : getURLGenerator().generateURL(dataset, row, col);
                // The hotspot is twice the head's width and height, centred on the point, to make
                // it easier to hit.
                Shape area = new Rectangle((int) (point.getX() - headW), (int) (point.getY() - headH),
                        (int) (headW * 2), (int) (headH * 2));
                entities.add(new CategoryItemEntity(area, tip, url, dataset, dataset.getRowKey(row),
                        dataset.getColumnKey(col)));
            }
        }

        g2.setPaint(getSeriesPaint(series));
        g2.setStroke(getSeriesOutlineStroke(series));
        g2.draw(polygon);
        // The fill is drawn at 10% opacity. Afterwards the composite is set to the plot's
        // foreground alpha for the drawing that follows.
        if (isWebFilled()) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f));
            g2.fill(polygon);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getForegroundAlpha()));
        }
    }
}
