/*
 * Turns relational rows into a box-and-whisker dataset: extractModelData reads a numeric value and
 * a category for each row, and recomputeSeries drops rows lacking either, merges the foreground
 * and selection series, groups the values by category and adds one box per category. The dataset
 * and the overall value range are replaced on each recompute, so readers must fetch them again
 * afterwards.
 */
package com.im.ijc.widgets.chart.boxplot;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Doubles;
import com.im.ijc.widgets.chart.ChartData;
import com.im.ijc.widgets.chart.ChartModel;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jfree.data.Range;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;

public class BoxPlotModel extends ChartModel<BoxPlotModel.PointData, BoxPlotSettings> {

    private IJCBoxAndWhiskerCategoryDataset dataset = new IJCBoxAndWhiskerCategoryDataset();
    private Range valuesRange;
    
    public BoxPlotModel(BoxPlotSettings settings) {
        super(settings);
    }

    @Override
    protected BoxAndWhiskerCategoryDataset getDataset() {
        return dataset;
    }
    
    @Override
    protected void recomputeSeries(List<? extends Comparable<?>> selectedIDs) {
        super.recomputeSeries(selectedIDs);
        
        // Rows missing a value or a category were stored as the NULL sentinel, and removing them
        // here keeps null keys out of the sort and out of Multimaps.index, which rejects them.
        filterAllSeries(new Predicate<PointData>() {

            @Override
            public boolean apply(PointData d) {
                return !d.isNull();
            }           
        });
        
        dataset = new IJCBoxAndWhiskerCategoryDataset();
        
        ChartData<PointData> allSeries = new ChartData<PointData>();
        allSeries.add(getForegroundSeries().getData());
        allSeries.add(getSelectionSeries().getData());
        
        Function<PointData, Comparable<?>> sortedByCat = (new Function<PointData, Comparable<?>>() {
            @Override
            public Comparable<?> apply(PointData data) {
                return data.getCategoryValue();
            }
        });
        
        // Sorting by category first means Multimaps.index, which keeps keys in first-seen order,
        // yields groups in ascending category order. For example, points in categories B, A, B
        // give A then B. Categories must be mutually comparable.
        ImmutableMap<Comparable<?>, Collection<PointData>> grouped = 
                Multimaps.index(
                        Ordering.natural().onResultOf(sortedByCat).sortedCopy(allSeries.getData()), 
                        sortedByCat).asMap();
        
        Double min = null;
        Double max = null;
        
        for (Map.Entry<Comparable<?>, Collection<PointData>> entry : grouped.entrySet()) {
            Collection<PointData> group = entry.getValue();
            List<Double> values = Lists.newArrayList();
            for (PointData pointData : group) {
                Double v = pointData.getValue();
                values.add(v);
                // The extremes run across all groups, not per group: groups {3, 1} and {5} end
                // with min 1 and max 5, so the range becomes 1 to 5.
                if (min == null || min > v) {
                    min = v;
                }
                if (max == null || max < v) {
                    max = v;
                }
            }

            // Each category becomes one column, and the dataset records its value count for the
            // tooltip.
            dataset.add(values, entry.getKey());
        }
        // With no values at all, the range stays null rather than becoming an empty Range.
        valuesRange = min == null ? null : (new Range(min, max));
    }
    
    Range getValuesRange() {
        return valuesRange;
    }
    
    @Override
    protected ChartData<PointData> extractModelData(RelationalData data) {
        ChartData<PointData> chartData = new ChartData<PointData>();

        for (final Comparable<?> id : data.rowIds()) {
            RelationalData.Row row = data.row(id);
            Object val = row.value(getWidgetSettings().getValueField().getId());
            Object catVal = row.value(getWidgetSettings().getCategoryField().getId());

            // A missing value or category still puts the row id in the data, but with the shared
            // NULL sentinel that recomputeSeries later filters out.
            if (val == null || catVal == null) {
                chartData.put(id, PointData.NULL);
                continue;
            }

            chartData.put(id, new PointData(
                    toDouble(val),
                    extractCategoryValue(row, getWidgetSettings().getCategoryField())));
        }
        return chartData;
    }

    /**
     * An immutable pair of numeric value and category for one row. Ordering between points
     * compares only the values and ignores the category.
     */
    public static final class PointData implements Comparable<PointData> {

        static final PointData NULL = new PointData(null, null);

        private final Double value;
        private final Comparable<?> categoryValue;

        PointData(Double value, Comparable<?> categoryValue) {
            this.value = value;
            this.categoryValue = categoryValue;
        }

        Double getValue() {
            return value;
        }

        Comparable<?> getCategoryValue() {
            return categoryValue;
        }

        /**
         * This is an identity check, so only the shared NULL instance counts, not another point
         * built with two nulls.
         */
        boolean isNull() {
            return this == NULL;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("value", value)
                    .add("categoryValue", categoryValue)
                    .toString();
        }

        @Override
        public int compareTo(PointData o) {
            return Doubles.compare(value, o.value);
        }
    }
}
