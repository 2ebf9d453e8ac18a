/*
 * Draws scatter-plot points for a JFreeChart plot, sizing each point from its point-size value and
 * colouring it along a gradient when those modes are on, and highlights the points under the
 * mouse. During each render, drawSecondaryPass turns each item into a PointRenderingInfo in pixel
 * space, keeps one point per pixel by priority, and defers hovered points. postRender then draws
 * the deferred points last, so they sit on top. The shape, paint and outline getters, called by
 * the superclass while drawing, read the per-item info stored in the same render. chartMouseMoved
 * compares the hovered set with the last render and fires a change event to repaint when it
 * differs.
 */
package com.im.ijc.widgets.chart.scatter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;
import com.im.commons.Pair;
import com.im.ijc.widgets.chart.ChartAxes;
import com.im.ijc.widgets.chart.ChartSeries;
import com.im.ijc.widgets.chart.IJCChartColors;
import com.im.ijc.widgets.chart.scatter.ScatterPlotDataset.DataItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.PlotEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.urls.StandardXYURLGenerator;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.ui.RectangleEdge;

final class ScatterDataPointRenderer extends XYLineAndShapeRenderer implements
        ChartMouseListener {

    private static final Logger LOG = Logger.getLogger(ScatterDataPointRenderer.class.getName());

    /**
     * Pass number handed to drawSecondaryPass by postRender; it is far above the superclass's own
     * passes, so it marks the redraw of deferred hovered points and stops them being deferred
     * again.
     */
    private static final int MOUSER_OVER_ITEMS_PASS = 1000;

    /**
     * Pixels added to a hovered point's size; it is also the threshold below which fixed-size
     * outlines take the fill paint, and it is added to the reported mouse pointer diameter.
     */
    private static final int MOUSER_OVER_ITEMS_SIZE_DELTA = 4;

    private static final Stroke BOLD_STROKE = new BasicStroke(1.3f);

    /**
     * Default output size range in pixels: a point-size fraction of 0 maps to 3 and 1 maps to 13.
     */
    private static final Range DEFAULT_POINT_SIZE_RANGE = new Range(3, 13);

    /**
     * Triangle drawn under dynamic sizing for items with no point-size value; the 10 px variant
     * below is used when such an item is hovered.
     */
    private static final Shape WRONG_POINT_SIZE_SHAPE = getWrongItemShape(6d);

    private static final Shape WRONG_MOUSE_OVER_POINT_SIZE_SHAPE = getWrongItemShape(10d);

    /**
     * Sorts by series in descending order, for example series 3 before series 1, so hovered lists
     * built at different times can be compared with equals.
     */
    private static final Comparator<PointRenderingInfo> BY_SERIES_COMPARATOR =
            new Comparator<PointRenderingInfo>() {
                @Override
                public int compare(PointRenderingInfo o1, PointRenderingInfo o2) {
                    return Ints.compare(o2.series, o1.series);
                }
            };

    // key = (series, item) on chart
    private final Map<Pair<Integer, Integer>, PointRenderingInfo> seriesItemToPRInfo;

    // key = (x, y) on chart
    private final Map<Pair<Integer, Integer>, PointRenderingInfo> coordToPRInfo;

    /**
     * Hovered points found during the current render; postRender redraws them on top, and the
     * getters check this list to enlarge and outline them. Cleared on each initialise.
     */
    private final List<PointRenderingInfo> mouseOverItems;

    private Shape mouseOverShape;

    private Shape mouseOverSelectionShape;

    private final ScatterPlotChartPanel chartPanel;

    /**
     * Used when dynamic sizing is off; getMousePointerDiameter falls back to 4 when it is null.
     */
    private Double fixedPointSize;

    private boolean useDynamicPointSize;

    private boolean highlightPointsOnMouseOver;

    private Range pointSizeRange;

    private Range pointSizeValueRange;

    private boolean pointSizeInverted;

    private boolean pointSizeLogScale;

    private boolean useGradientColoring;

    private Range gradientValueRange;

    private Color gradientFrom;

    private Color gradientTo;

    private boolean gradientLogScale;

    /**
     * Used only for its adjustedLog10 when size or colour fractions are on a log scale.
     */
    private final LogarithmicAxis logAxis = ChartAxes.newDefaultLogarithmicAxis();

    /**
     * Set from the dataset passed to each drawSecondaryPass call; computePointSize and
     * computeColor read their default ranges from it.
     */
    private ScatterPlotDataset dataset;

    /**
     * Last mouse point that changed the hovered set; drawSecondaryPass and hasHigherPriorityThen
     * test points against it.
     */
    private Point mouseCoordinates;

    /**
     * Counts points dropped because a higher-priority point already held their pixel; processed
     * counts those drawn. Both are reset on each render.
     */
    private int skipped;

    private int processed;

    /**
     * Subtracted from mouse positions so they line up with the stored pixel coordinates.
     */
    private Insets widgetInsets;

    ScatterDataPointRenderer(ScatterPlotChartPanel chartPanel) {
        // Lines off, shapes on: each item is drawn only as a shape.
        super(false, true);

        this.mouseOverItems = Lists.newArrayList();
        this.seriesItemToPRInfo = Maps.newLinkedHashMap();
        this.coordToPRInfo = Maps.newLinkedHashMap();
        this.chartPanel = chartPanel;

        this.pointSizeRange = DEFAULT_POINT_SIZE_RANGE;
        setURLGenerator(new StandardXYURLGenerator());
        setSeriesOutlinePaint(0, Color.BLACK);
        setAutoPopulateSeriesShape(false);
        setSeriesOutlineStroke(0, BOLD_STROKE, false);
        setUseOutlinePaint(true);
        this.widgetInsets = new Insets(0, 0, 0, 0);
    }

    void setUseDynamicPointSize(boolean useDynamicPointSize) {
        this.useDynamicPointSize = useDynamicPointSize;
    }

    void setPointSizeRange(Range range) {
        this.pointSizeRange = (range == null) ? DEFAULT_POINT_SIZE_RANGE : range;
    }

    void setPointSizeValueRange(Range range) {
        this.pointSizeValueRange = range;
    }

    void setPointSizeInverted(boolean pointSizeInverted) {
        this.pointSizeInverted = pointSizeInverted;
    }

    void setPointSizeLogScale(boolean pointSizeLogScale) {
        this.pointSizeLogScale = pointSizeLogScale;
    }

    void setGradientValueRange(Range gradientValueRange) {
        this.gradientValueRange = gradientValueRange;
    }

    void setUseGradientColoring(boolean useGradientColoring) {
        this.useGradientColoring = useGradientColoring;
    }

    void setGradientFrom(Color gradientFrom) {
        this.gradientFrom = gradientFrom;
    }

    void setGradientTo(Color gradientTo) {
        this.gradientTo = gradientTo;
    }

    void setGradientLogScale(boolean gradientLogScale) {
        this.gradientLogScale = gradientLogScale;
    }

    /**
     * Casts because the series are expected to hold ScatterPlotDataset.DataItem entries with
     * point-size and colour values.
     */
    private ScatterPlotDataset.DataItem getDataItem(int series, int item) {
        XYSeries xySeries = dataset.getSeries(series);
        return (DataItem) xySeries.getDataItem(item);
    }

    @Override
    protected void drawSecondaryPass(Graphics2D g2, XYPlot plot, XYDataset _dataset, int pass,
            int series, int item, ValueAxis domainAxis, Rectangle2D dataArea, ValueAxis rangeAxis,
            CrosshairState crosshairState, EntityCollection entities) {

        // Stored in a field because computePointSize and computeColor read default ranges from it
        // later.
        dataset = (ScatterPlotDataset) _dataset;

        final double xVal = dataset.getXValue(series, item);
        final double yVal = dataset.getYValue(series, item);
        // Items with a NaN coordinate are neither drawn nor counted.
        if (!Double.isNaN(yVal) && !Double.isNaN(xVal)) {
            DataItem dataItem = getDataItem(series, item);

            RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
            RectangleEdge yAxisLocation = plot.getRangeAxisEdge();
            // Coordinates are scaled by the panel and cut to ints, so points that land on the same
            // pixel share one coordToPRInfo key and compete in shouldBeRendered.
            int x = (int) (domainAxis.valueToJava2D(xVal, dataArea, xAxisLocation) * chartPanel
                    .getScaleX());
            int y = (int) (rangeAxis.valueToJava2D(yVal, dataArea, yAxisLocation) * chartPanel
                    .getScaleY());

            Double pointSize = useDynamicPointSize ? computePointSize(dataItem) : fixedPointSize;
            // The colour stays null unless gradient colouring is on; getItemPaint only reads it in
            // that mode.
            Color color = useGradientColoring ? computeColor(dataItem) : null;

            PointRenderingInfo rInfo =
                    new PointRenderingInfo(x, y, series, item, pointSize,
                            dataItem.getPointSizeValue() != null, color);
            if (shouldBeRendered(rInfo)) {
                processed++;
                // A hovered foreground point is only queued here and drawn later by postRender;
                // the pass check keeps the postRender redraw from queuing it again.
                if (highlightPointsOnMouseOver && !isBackgroundSeries(series)
                        && pass != MOUSER_OVER_ITEMS_PASS
                        && rInfo.isMouseHovering(mouseCoordinates)) {
                    mouseOverItems.add(rInfo);
                } else {
                    // Stored before the super call because the super call asks getItemPaint and
                    // getItemShape, which look the item up in this map.
                    seriesItemToPRInfo.put(Pair.of(series, item), rInfo);
                    coordToPRInfo.put(Pair.of(x, y), rInfo);
                    super.drawSecondaryPass(g2, plot, dataset, pass, series, item, domainAxis,
                            dataArea, rangeAxis, crosshairState, entities);
                }
            } else {
                skipped++;
            }
        }
    }

    /**
     * A pixel that is still free is always drawn; an occupied one is redrawn only if the new point
     * outranks the one stored there.
     */
    private boolean shouldBeRendered(PointRenderingInfo rInfo) {
        PointRenderingInfo rendered = coordToPRInfo.get(Pair.of(rInfo.x, rInfo.y));
        return rendered == null || rInfo.hasHigherPriorityThen(rendered);
    }

    /**
     * Maps the item's value to a fraction of its value range, then to pixels. Example: sizes
     * 3..13, values 0..100, value 25 gives 0.25 and 3 + 10 × 0.25 = 5.5 (10.5 if inverted). A null
     * value or a zero-length range gives the middle size, 8.
     */
    private double computePointSize(DataItem dataItem) {
        double pointSizePercentage;
        Double value = dataItem.getPointSizeValue();
        if (value == null) {
            pointSizePercentage = 0.5d;
        } else {
            // An explicitly set value range wins; otherwise the dataset's own range is used.
            Range range =
                    (pointSizeValueRange == null) ? dataset.getPointSizeValueRange()
                            : pointSizeValueRange;
            // Clamping keeps the fraction within 0..1, so sizes stay inside pointSizeRange.
            double constrainedValue = range.constrain(value);
            if (range.getLength() == 0d) {
                pointSizePercentage = 0.5d;
            } else if (pointSizeLogScale) {
                double lower = logAxis.adjustedLog10(range.getLowerBound());
                double upper = logAxis.adjustedLog10(range.getUpperBound());
                pointSizePercentage =
                        (logAxis.adjustedLog10(constrainedValue) - lower) / (upper - lower);
            } else {
                pointSizePercentage =
                        (constrainedValue - range.getLowerBound()) / range.getLength();
            }
        }
        if (pointSizeInverted) {
            pointSizePercentage = 1d - pointSizePercentage;
        }
        return pointSizeRange.getLowerBound() + pointSizeRange.getLength() * pointSizePercentage;
    }

    /**
     * Same mapping as computePointSize, but the fraction picks a colour between gradientFrom and
     * gradientTo. Example: blue to red at 0.25 gives red 63.75/255 and blue 191.25/255. A null
     * value or a zero-length range gives the midpoint colour.
     */
    private Color computeColor(DataItem dataItem) {
        double gradientPercentage;
        Double value = dataItem.getColorGradientValue();
        if (value == null) {
            gradientPercentage = 0.5d;
        } else {
            Range range =
                    (gradientValueRange == null) ? dataset.getColorGradientRange()
                            : gradientValueRange;
            double constrainedValue = range.constrain(value);
            if (range.getLength() == 0d) {
                gradientPercentage = 0.5d;
            } else if (gradientLogScale) {
                double lower = logAxis.adjustedLog10(range.getLowerBound());
                double upper = logAxis.adjustedLog10(range.getUpperBound());
                gradientPercentage =
                        (logAxis.adjustedLog10(constrainedValue) - lower) / (upper - lower);
            } else {
                gradientPercentage =
                        (constrainedValue - range.getLowerBound()) / range.getLength();
            }
        }
        return interpolateColor(gradientFrom, gradientTo, (float) gradientPercentage);
    }

    /**
     * Must run after the normal passes of a render. It redraws the queued hovered points with the
     * special pass number and with no entity collection, so they are drawn on top and add no
     * second entity.
     */
    void postRender(Graphics2D g2, XYPlot plot, XYDataset dataset, ValueAxis domainAxis,
            Rectangle2D dataArea, ValueAxis rangeAxis, CrosshairState crosshairState) {

        LOG.log(Level.FINEST, "post-renderer phase: processed - {0}, skipped - {1}",
                new Object[] {processed, skipped});

        for (PointRenderingInfo rInfo : mouseOverItems) {
            drawSecondaryPass(g2, plot, dataset, MOUSER_OVER_ITEMS_PASS, rInfo.series, rInfo.item,
                    domainAxis, dataArea, rangeAxis, crosshairState, null);
        }
    }

    @Override
    public void chartMouseClicked(ChartMouseEvent event) {}

    /**
     * Does nothing until the panel reports its model ready. It only reacts over an item or the
     * plot, and repaints only when the set of hovered points has changed.
     */
    @Override
    public void chartMouseMoved(ChartMouseEvent event) {
        if (!chartPanel.isModelReadyForInteraction()) {
            return;
        }
        ChartEntity entity = event.getEntity();
        if (entity instanceof XYItemEntity || entity instanceof PlotEntity) {
            Point mouse = event.getTrigger().getPoint();
            // Moves the mouse point into the same space as the stored coordinates by removing the
            // widget's left and top insets.
            Point p = new Point(mouse.x - widgetInsets.left, mouse.y - widgetInsets.top);

            List<PointRenderingInfo> newMouseOverItems = findMouseOverItems(p);
            Collections.sort(newMouseOverItems, BY_SERIES_COMPARATOR);
            // PointRenderingInfo equality uses only x, y, series and item, so the same points
            // found again compare equal and do not cause another repaint.
            if (!newMouseOverItems.equals(mouseOverItems)) {
                this.mouseCoordinates = p;
                fireChangeEvent(); // must trigger change event for mouse over effect
            }
        }
    }

    /**
     * JFreeChart calls this at the start of each plot render; clearing here makes the maps and
     * hover list describe only the current render.
     */
    @Override
    public XYItemRendererState initialise(Graphics2D g2, Rectangle2D dataArea, XYPlot plot,
            XYDataset data, PlotRenderingInfo info) {

        reset();
        return super.initialise(g2, dataArea, plot, data, info);
    }

    /**
     * Searches only the points stored in the last render, skipping background series, so it can
     * run between renders.
     */
    private List<PointRenderingInfo> findMouseOverItems(Point p) {
        List<PointRenderingInfo> _mouseOverItems = Lists.newArrayList();
        for (PointRenderingInfo rInfo : seriesItemToPRInfo.values()) {
            if (!isBackgroundSeries(rInfo.series) && rInfo.isMouseHovering(p)) {
                _mouseOverItems.add(rInfo);
            }
        }
        return _mouseOverItems;
    }

    private boolean isMouseOverItem(int series, int item) {
        for (PointRenderingInfo rInfo : mouseOverItems) {
            if (rInfo.series == series && rInfo.item == item) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSeriesVisibleInLegend(int series) {
        return chartPanel.isSeriesVisibleInLegend(series);
    }

    /**
     * Under gradient colouring, points outside the selection and background series take their
     * stored colour. This relies on drawSecondaryPass having stored the item first; other series
     * use the panel's series paint.
     */
    @Override
    public Paint getItemPaint(int series, int item) {
        return useGradientColoring && !isSelectionSeries(series) && !isBackgroundSeries(series) ?
                seriesItemToPRInfo.get(Pair.of(series, item)).color : getSeriesPaint(series);
    }

    @Override
    public Paint getSeriesPaint(int series) {
        return chartPanel.getPaintForSeries(series);
    }

    @Override
    public Stroke getItemOutlineStroke(int series, int item) {
        // Hovered points get a 1.3 px stroke; others use the item stroke.
        return isMouseOverItem(series, item) ? new BasicStroke(1.3f) :
                super.getItemStroke(series, item);
    }

    @Override
    public Paint getItemOutlinePaint(int series, int item) {
        // For fixed sizes below 4 px the outline takes the fill paint. Larger points outline
        // hovered non-selection items in the selection colour.
        if (!useDynamicPointSize && fixedPointSize < MOUSER_OVER_ITEMS_SIZE_DELTA) {
            return getItemPaint(series, item);
        } else {
            return isMouseOverItem(series, item) && !isSelectionSeries(series) ?
                    IJCChartColors.SELECTION_COLOR : super.getItemOutlinePaint(series, item);
        }
    }

    /**
     * Switches to fixed sizing and builds all four shapes at once: circles as the base shape,
     * squares for series 0, and a version 4 px larger of each for hover.
     */
    void setFixedShapeSize(Double pointSize) {
        this.fixedPointSize = pointSize;
        this.useDynamicPointSize = false;

        setBaseShape(computeShape(pointSize, false, false), false);
        this.mouseOverShape = computeShape(pointSize, false, true);

        setSeriesShape(0, computeShape(pointSize, true, false), false);
        this.mouseOverSelectionShape = computeShape(pointSize, true, true);
    }

    /**
     * Dynamic sizing builds a shape for each item; fixed sizing picks the hover shape or the
     * preset shape.
     */
    @Override
    public Shape getItemShape(int series, int item) {
        Shape shape;
        if (useDynamicPointSize) {
            shape = computeDynamicShape(series, item);
        } else {
            shape =
                    isMouseOverItem(series, item) ? isSelectionSeries(series) ? mouseOverSelectionShape
                            : mouseOverShape
                            : super.getItemShape(series, item);
        }
        return shape;
    }

    /**
     * Needs the item's info from the current render. Items without a point-size value get the
     * triangle, since their size is only a default.
     */
    private Shape computeDynamicShape(int series, int item) {
        PointRenderingInfo rInfo = seriesItemToPRInfo.get(Pair.of(series, item));
        return rInfo.hasPointSizeValue ? computeShape(rInfo.pointSize, isSelectionSeries(series),
                isMouseOverItem(series, item)) :
                isMouseOverItem(series, item) ? WRONG_MOUSE_OVER_POINT_SIZE_SHAPE
                        : WRONG_POINT_SIZE_SHAPE;
    }

    /**
     * Triangle centred on the origin. Example: size 6 gives the corners (0,−3), (3,3) and (−3,3).
     */
    private static Shape getWrongItemShape(Double pointSize) {
        double delta = pointSize / 2;
        int[] xpoints = intArray(0d, delta, -delta);
        int[] ypoints = intArray(-delta, delta, delta);
        return new Polygon(xpoints, ypoints, xpoints.length);
    }

    private static int[] intArray(double a, double b, double c) {
        return new int[] {(int) a, (int) b, (int) c};
    }

    /**
     * Shape centred on the origin, a square for selection and a circle otherwise. Example: size 8
     * gives bounds −4,−4,8,8, and 12 when hovered.
     */
    private Shape computeShape(Double pointSize, boolean isSelection, boolean isMouseOver) {
        pointSize = isMouseOver ? pointSize + MOUSER_OVER_ITEMS_SIZE_DELTA : pointSize;
        double delta = pointSize / 2;
        return isSelection ? new Rectangle2D.Double(-delta, -delta, pointSize, pointSize)
                : new Ellipse2D.Double(-delta, -delta, pointSize, pointSize);
    }

    private boolean isSelectionSeries(int series) {
        return series == ChartSeries.SELECTION_SERIES_NUMBER;
    }

    private boolean isBackgroundSeries(int series) {
        return chartPanel.isBackgroundSeriesIndex(series);
    }

    /**
     * Returns the fixed size (4 if none), or under dynamic sizing the largest hovered point that
     * has a size value, plus 4. Example: fixed size 8 gives 12.
     */
    Double getMousePointerDiameter(Point p) {
        double diameter = MoreObjects.firstNonNull(fixedPointSize, 4d);
        if (useDynamicPointSize) {
            // When highlighting is on, the hover list from the last render is already up to date;
            // otherwise it is worked out from p.
            List<PointRenderingInfo> items =
                    highlightPointsOnMouseOver ? mouseOverItems : findMouseOverItems(p);
            for (PointRenderingInfo rInfo : items) {
                if (rInfo.hasPointSizeValue) {
                    diameter = Math.max(rInfo.pointSize, diameter);
                }
            }
        }
        return diameter + MOUSER_OVER_ITEMS_SIZE_DELTA;
    }

    /**
     * Clears the hover list and repaints only when the setting changes, so turning it off removes
     * the highlight at once.
     */
    void setHighlightPointsOnMouseOver(boolean highlight) {
        if (highlight != highlightPointsOnMouseOver) {
            this.highlightPointsOnMouseOver = highlight;
            mouseOverItems.clear();
            fireChangeEvent(); // must trigger change event so mouse over effect disappears
        }
    }

    void setWidgetInsets(Insets insets) {
        Preconditions.checkNotNull(insets, "insets cannot be null");
        this.widgetInsets = insets;
    }

    @VisibleForTesting
    Pair<Integer, Integer> getStats() {
        return Pair.of(processed, skipped);
    }

    /**
     * The float Color constructor takes components in 0..1, hence the division by 255 in interpolateColorComponent.
     * Example: red 0 to 255 at fraction 0.5 gives 127.5/255 = 0.5.
     */
    private Color interpolateColor(Color color1, Color color2, float fraction) {
        return new Color(
                interpolateColorComponent(color1.getRed(), color2.getRed(), fraction),
                interpolateColorComponent(color1.getGreen(), color2.getGreen(), fraction),
                interpolateColorComponent(color1.getBlue(), color2.getBlue(), fraction),
                interpolateColorComponent(color1.getAlpha(), color2.getAlpha(), fraction));
    }

    private float interpolateColorComponent(int comp1, int comp2, float fraction) {
        return (comp1 + (comp2 - comp1) * fraction) / 255;
    }

    /**
     * Clears all per-render state so no lookups refer to items of the old dataset.
     */
    void newDataSetSet() {
        reset();
    }

    private void reset() {
        this.skipped = 0;
        this.processed = 0;
        this.seriesItemToPRInfo.clear();
        this.coordToPRInfo.clear();
        this.mouseOverItems.clear();
    }

    /**
     * Per-render record of one drawn point: its pixel position, its identity (series and item),
     * the size it was given, whether that size came from a value, and its gradient colour.
     */
    private final class PointRenderingInfo {

        private final int x;

        private final int y;

        private final int series;

        private final int item;

        private final Double pointSize;

        private final boolean hasPointSizeValue;

        private final Color color;

        private PointRenderingInfo(int x, int y, int series, int item, Double pointSize,
                boolean hasPointSizeValue, Color color) {
            this.x = x;
            this.y = y;
            this.series = series;
            this.item = item;
            this.pointSize = pointSize;
            this.hasPointSizeValue = hasPointSizeValue;
            this.color = color;
        }

        @Override
        public String toString() {
            MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
            return toStringHelper.add("x", x).add("y", y).add("series", series).add("item", item)
                    .add("pointSize", pointSize).add("hasPointSizeValue", hasPointSizeValue)
                    .add("color", color).toString();
        }

        /**
         * The hit box is a square centred on the point and at least 6 px wide. Example: a 3 px
         * point at (10,10) is hovered between 7 and 13 on each axis. A null mouse never hovers.
         */
        private boolean isMouseHovering(Point mouseCoordinates) {
            double _pointSize = Math.max(pointSize, MOUSER_OVER_ITEMS_SIZE_DELTA + 2);
            double delta = _pointSize / 2;
            Rectangle2D.Double area =
                    new Rectangle2D.Double(x - delta, y - delta, _pointSize, _pointSize);
            return mouseCoordinates != null && area.contains(mouseCoordinates);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }
            PointRenderingInfo rhs = (PointRenderingInfo) obj;
            return new EqualsBuilder().append(x, rhs.x).append(y, rhs.y)
                    .append(series, rhs.series).append(item, rhs.item).isEquals();
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(x, y, series, item);
        }

        /**
         * Checks in order: a hovered point beats one that is not hovered. Between two foreground
         * points, one with a size value beats one without, and if both have one the larger wins.
         * In every other case the lower series index wins.
         */
        private boolean hasHigherPriorityThen(PointRenderingInfo other) {
            if (isMouseHovering(mouseCoordinates) && !other.isMouseHovering(mouseCoordinates)) {
                return true;
            } else if (chartPanel.isForegroundSeriesIndex(series)
                    && chartPanel.isForegroundSeriesIndex(other.series)) {
                return hasPointSizeValue ? other.hasPointSizeValue ?
                        pointSize > other.pointSize : true : false;
            }
            return series < other.series;
        }
    }
}
