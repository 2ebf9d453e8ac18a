/*
 * Turns relational rows into scatter plot points and feeds them to a ScatterPlotDataset for the
 * chart. extractModelData builds one PointData per row id and marks rows that cannot be plotted
 * with the shared NULL point. recomputeSeries drops those points, clears the cached bounds and
 * calls refreshDataset; processSeriesData turns each series into an XYSeries while widening the X,
 * Y, point size and gradient bounds. getDomainRange and getRangeRange expose the X and Y bounds,
 * and the methods touching dataset and bounds are synchronized on the model, so they never see
 * them half rebuilt.
 */
package com.im.ijc.widgets.chart.scatter;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.im.df.api.ddl.DFField;
import com.im.ijc.widgets.chart.ChartData;
import com.im.ijc.widgets.chart.ChartSeries;
import com.im.ijc.widgets.chart.ChartUtils;
import com.im.ijc.widgets.chart.XYChartModel;

import java.util.List;

import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

public class ScatterPlotModel
        extends XYChartModel<ScatterPlotModel.PointData, ScatterPlotSettings> {

    /**
     * Replaced by a fresh instance at the start of every recomputeSeries, so each recompute starts
     * with no series and no point size or gradient ranges.
     */
    private ScatterPlotDataset dataset = new ScatterPlotDataset();
    // cached values
    private Double xMin;
    private Double xMax;
    private Double yMin;
    private Double yMax;
    private Double pointSizeValueMin;
    private Double pointSizeValueMax;
    private Double colorGradientValueMin;
    private Double colorGradientValueMax;

    ScatterPlotModel(ScatterPlotSettings settings) {
        super(settings);
    }

    @Override
    protected synchronized XYDataset getDataset() {
        return dataset;
    }

    @Override
    protected synchronized void recomputeSeries(
            final List<? extends Comparable<?>> selectedIDs) {
        // A new dataset is created before the parent recompute, so series from the previous
        // selection are not carried over.
        dataset = new ScatterPlotDataset();

        super.recomputeSeries(selectedIDs);

        // ignore rows with null data
        filterAllSeries(new Predicate<PointData>() {
            @Override
            public boolean apply(final PointData d) {
                // Identity test against the shared NULL instance, so only placeholders built in
                // extractModelData are removed.
                return !d.isNull();
            }
        });

        // reset
        xMin = null;
        xMax = null;
        yMin = null;
        yMax = null;
        pointSizeValueMin = null;
        pointSizeValueMax = null;
        colorGradientValueMin = null;
        colorGradientValueMax = null;

        // Bounds are cleared just before refreshDataset so that the accumulation in
        // processSeriesData starts from empty. If xMin is still null afterwards, no point was
        // recorded and the other X and Y bounds must be null too.
        refreshDataset();

        if (xMin == null) {
            Preconditions.checkState(xMax == null, "xMax should be also null");
            Preconditions.checkState(yMin == null, "yMin should be also null");
            Preconditions.checkState(yMax == null, "yMax should be also null");
        } else { // expand ranges to nonzero distance if max equals min
            // A single distinct value would give a zero-width axis, so max is raised by 1 when the
            // value is 0 and by 1% of its magnitude otherwise: 200 gives xMax 202, and -50 gives
            // xMax -49.5.
            if (xMin.equals(xMax)) {
                xMax += (xMin == 0) ? 1 : Math.abs(xMin * 0.01);
            }
            if (yMin.equals(yMax)) {
                yMax += (yMin == 0) ? 1 : Math.abs(yMin * 0.01);
            }
        }
    }

    @Override
    protected synchronized void processSeriesData(
            final ChartSeries<PointData> series) {
        final ChartData<PointData> chartData = series.getData();

        final XYSeries xySeries = new XYSeries(series.getDescription());

        for (final PointData pointData : chartData.getData()) {
            // NULL placeholders are skipped again here, so none reaches the series or the bounds.
            if (pointData.isNull()) {
                continue;
            }
            final Double x = pointData.getXValue();
            final Double y = pointData.getYValue();
            if ((xMin == null) || (xMin > x)) {
                xMin = x;
            }
            if ((xMax == null) || (xMax < x)) {
                xMax = x;
            }
            if ((yMin == null) || (yMin > y)) {
                yMin = y;
            }
            if ((yMax == null) || (yMax < y)) {
                yMax = y;
            }
            // Point size and gradient are optional per point: a null value leaves those bounds
            // unchanged, but the point is still plotted.
            final Double pointSizeValue = pointData.getPointSizeValue();
            if (pointSizeValue != null) {
                if ((pointSizeValueMin == null) || (pointSizeValueMin > pointSizeValue)) {
                    pointSizeValueMin = pointSizeValue;
                }
                if ((pointSizeValueMax == null) || (pointSizeValueMax < pointSizeValue)) {
                    pointSizeValueMax = pointSizeValue;
                }
            }
            final Double colorGradientValue = pointData.getColorGradientValue();
            if (colorGradientValue != null) {
                if ((colorGradientValueMin == null) || (colorGradientValueMin > colorGradientValue)) {
                    colorGradientValueMin = colorGradientValue;
                }
                if ((colorGradientValueMax == null) || (colorGradientValueMax < colorGradientValue)) {
                    colorGradientValueMax = colorGradientValue;
                }
            }
            xySeries.add(new ScatterPlotDataset.DataItem(pointData));
        }

        // The bounds span every series processed so far in this recompute, so each call overwrites
        // the dataset's range with the running total, and after the last series the range covers
        // all of them.
        if (pointSizeValueMin != null) {
            Preconditions.checkNotNull(pointSizeValueMax, "pointSizeValueMax should be computed");
            dataset.setPointSizeValueRange(new Range(pointSizeValueMin, pointSizeValueMax));
        }
        if (colorGradientValueMin != null) {
            Preconditions.checkNotNull(colorGradientValueMax, "colorGradientValueMax should be computed");
            dataset.setColorGradientRange(new Range(colorGradientValueMin, colorGradientValueMax));
        }

        dataset.addSeries(xySeries);
    }

    /**
     * @return {@code Range} of the X axis values or {@code null} if there are no data.
     */
    synchronized Range getDomainRange() {
        // Null when no point was recorded; otherwise the bounds, already widened by
        // recomputeSeries when min equals max, go to ChartUtils.nonEmptyRange.
        return xMin == null ? null : ChartUtils.nonEmptyRange(xMin, xMax);
    }

    /**
     * @return {@code Range} of the Y axis values or {@code null} if there are no data.
     */
    synchronized Range getRangeRange() {
        return yMin == null ? null : ChartUtils.nonEmptyRange(yMin, yMax);
    }

    /**
     * Not synchronized: it reads only the rows and the widget settings, never the cached bounds or
     * the dataset.
     */
    @Override
    protected ChartData<PointData> extractModelData(
            final RelationalData data) {

        final ChartData<PointData> chartData = new ChartData<>();

        for (final Comparable<?> id : data.rowIds()) {
            final RelationalData.Row row = data.row(id);
            final Object xVal = row.value(getWidgetSettings().getXField().getId());
            final Object yVal = row.value(getWidgetSettings().getYField().getId());

            Double gradientValue = null;
            if (getWidgetSettings().hasGradientField()) {
                gradientValue = extractGradientValue(row);
            }
            // A row missing X or Y, or missing its gradient value while a gradient field is set,
            // becomes the NULL placeholder and is later filtered out; a missing point size does
            // not exclude the row, which just gets a null size.
            if ((xVal == null) || (yVal == null)
                    || (getWidgetSettings().hasGradientField() && (gradientValue == null))) {
                chartData.put(id, PointData.NULL);
                continue;
            }
            chartData.put(id, new PointData(toDouble(xVal), toDouble(yVal), extractCategoryValue(row),
                    extractPointSizeValue(row), gradientValue));
        }

        return chartData;
    }

    private Double extractPointSizeValue(final RelationalData.Row row) {
        // Null when no point size field is configured or the row has no value for it.
        final DFField pointSizeField = getWidgetSettings().getPointSizeField();
        final Object value = pointSizeField == null ? null : row.value(pointSizeField.getId());
        return value == null ? null : toDouble(value);
    }

    private Double extractGradientValue(final RelationalData.Row row) {
        final DFField gradientField = getWidgetSettings().getGradientField();
        final Object value = gradientField == null ? null : row.value(gradientField.getId());
        return value == null ? null : toDouble(value);
    }

    /**
     * Represents one point in a scatter plot data.
     */
    public static final class PointData extends CategoryData {

        /**
         * Placeholder for rows that cannot be plotted; isNull compares by identity, so a
         * separately built PointData with null coordinates is not treated as NULL.
         */
        static final PointData NULL = new PointData(null, null);

        private final Double xValue;
        private final Double yValue;
        private final Double pointSizeValue;
        private final Double gradientValue;

        PointData(final Double xValue,
                final Double yValue) {
            this(xValue, yValue, null, null);
        }

        PointData(final Double xValue, final Double yValue,
                final Comparable<?> category,
                final Double pointSizeValue) {
            this(xValue, yValue, category, pointSizeValue, null);
        }

        PointData(final Double xValue, final Double yValue,
                final Comparable<?> category,
                final Double pointSizeValue,
                final Double gradientValue) {
            super(category);
            this.xValue = xValue;
            this.yValue = yValue;
            this.pointSizeValue = pointSizeValue;
            this.gradientValue = gradientValue;
        }

        Double getXValue() {
            return xValue;
        }

        Double getYValue() {
            return yValue;
        }

        Double getPointSizeValue() {
            return pointSizeValue;
        }

        Double getColorGradientValue() {
            return gradientValue;
        }

        boolean isNull() {
            return this == NULL;
        }

        @Override
        public String toString() {
            return super.toStringHelper()
                    .add("xValue", xValue)
                    .add("yValue", yValue)
                    .add("pointSize", pointSizeValue)
                    .add("gradient", gradientValue)
                    .toString();
        }
    }

}
