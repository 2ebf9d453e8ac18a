package com.im.ijc.widgets.chart.histogram;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.im.ijc.widgets.chart.ChartData;
import com.im.ijc.widgets.chart.ChartSeries;
import com.im.ijc.widgets.chart.ChartUtils;
import com.im.ijc.widgets.chart.XYChartModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jfree.data.Range;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * The model holds the IDs of objects in each bin, collected over all series.
 * Each bin has a range &lt;binMin, binMax), where binMin and binMax are computed
 * using the settings and the model data minimal and maximal value.
 */
public class HistogramModel extends XYChartModel<HistogramModel.PointData, HistogramSettings> {

    /**
     * Replaced with a fresh instance on every recompute, so a caller holding the old dataset never
     * sees it change underneath.
     */
    private DefaultTableXYDataset dataset = newDataSet();

    /** Maps bin number to a sorted set of IDs, rebuilt on each recomputation */
    private Map<Integer, SortedSet<Comparable<?>>> binNumberToIDs;

    HistogramModel(HistogramSettings settings) {
        super(settings);
    }

    /** @return potentially mutable dataset; synchronize on this model when accessing */
    @Override
    protected synchronized XYDataset getDataset() {
        return dataset;
    }

    /**
     * Rebuilds the dataset, the bins and their IDs for the given selection.
     */
    @Override
    protected synchronized void recomputeSeries(final List<? extends Comparable<?>> selectedIDs) {
        dataset = newDataSet();
        super.recomputeSeries(selectedIDs);
        // NULL points must go before any min, max or compareTo call, since their value is null.
        filterAllSeries(NOT_NULL_PREDICATE);
        // Reset first so an early return leaves no heights from the previous data.
        binHeights = new int[0];

        if (hasEmptySeries()) {
            return;
        }
        // Must run before the arrays below are sized, because it sets nOfBins.
        adjustSeriesWithRealValues();
        binHeights = new int[nOfBins];
        // Filled bin by bin through addIDToBin while processSeriesData runs.
        binNumberToIDs = new HashMap<>();
        refreshDataset();
    }

    /** A sub-class hook. Processes given model's chart series data */
    @Override
    protected void processSeriesData(ChartSeries<PointData> chartSeries) {
        Preconditions.checkNotNull(displayedMinimum, "displayedMinimum");
        Preconditions.checkNotNull(displayedMaximum, "displayedMaximum");
        Preconditions.checkNotNull(chartSeries, "chartSeries");
        Preconditions.checkNotNull(chartSeries.getData(), "seriesData");
        Preconditions.checkState(nOfBins > 0, "The 'nOfBins' value must be at least 1.");

        // Heights for this series only; the loop below also adds them to the totals in binHeights.
        int[] subBinHeights = new int[nOfBins];

        // compute heights of bins (counting objects)
        for (final Map.Entry<Comparable<?>, PointData> dataWithID : chartSeries.getData().getIDsToData()) {
            final Double val = dataWithID.getValue().getValue();
            final int subBinIndex = computeBinIndex(val);
            subBinHeights[subBinIndex]++;      // add to height
            addIDToBin(subBinIndex, dataWithID.getKey());
        }

        // add computed heights to dataset
        XYSeries xySeries = new XYSeries(chartSeries.getDescription(), true, false);

        // the x value is the *center* of the bar
        for (int i = 0; i < subBinHeights.length; i++) {
            // E.g. minimum 0 and width 2.5: bin 1 starts at 2.5 and its bar is centered at 3.75.
            final double xStart = displayedMinimum + i * binWidth;
            final double binXCenter = xStart + binWidth / 2.0;
            xySeries.add(binXCenter, subBinHeights[i], false);
            // accumulate total bin heights over all series
            binHeights[i] += subBinHeights[i];
        }
        dataset.addSeries(xySeries);
    }

    private int computeBinIndex(final Double val) {
        Preconditions.checkState(val <= displayedMaximum, "%s < %s", val, displayedMaximum);
        // E.g. minimum 0 and width 2.5: 7 gives 2.8, so bin 2. When min equals max the width is
        // 0.1 and every value gives bin 0.
        double fraction = (val - displayedMinimum) / binWidth;
        if (fraction < 0.0) {
            // clamp to the first bin
            fraction = 0.0;
        }
        int subBinIndex = (int) fraction;
        // The maximum itself can give index nOfBins, and is clamped into the last bin.
        if (subBinIndex >= nOfBins) {
            subBinIndex = nOfBins - 1;
        }
        return subBinIndex;
    }

    private void addIDToBin(final int binIndex, final Comparable<?> objectID) {
        SortedSet<Comparable<?>> ids = binNumberToIDs.get(binIndex);
        if (ids == null) {
            ids = new TreeSet<Comparable<?>>();
            binNumberToIDs.put(binIndex, ids);
        }
        ids.add(objectID);
    }

    /**
     * Computed attribute
     * @return list of IDs for the given bin. Sorted with respect to {@link Comparable#compareTo}.
     */
    List<? extends Comparable<?>> getIDsForBin(final Integer bin) {
        final Set<Comparable<?>> ids = binNumberToIDs.get(bin);
        // Returns a copy, so changing the list does not touch the model.
        return ids == null ? Collections.<Comparable<?>>emptyList() : Lists.newLinkedList(ids);
    }
    /**
     * @return bins which intersect with given rectangle
     */
    synchronized List<? extends Integer> getBinsForRectangle(
            final Range xAxisSelection, final Range yAxisSelection) {
        final List<Integer> bins = Lists.newArrayList();
        for (int i = 0; i < nOfBins; i++) {
            final double xStart = displayedMinimum + binWidth * i;
            final Range binXRange = ChartUtils.nonEmptyRange(xStart, xStart + binWidth);
            // The bar's height is the sum over all series, so a hit anywhere in the stacked bar
            // selects the bin.
            final Range binYRange = new Range(0.0, binHeights[i]);
            if (xAxisSelection.intersects(binXRange) &&
                    yAxisSelection.intersects(binYRange)) {
                bins.add(i);
            }
        }
        return bins;
    }

    Double getMinimum() {
        return displayedMinimum;
    }

    Double getMaximum() {
        return displayedMaximum;
    }

    int getHighestBinSize() {
        return Ints.max(binHeights);
    }

    //////////////<editor-fold defaultstate="collapsed" desc="Settings">

    /** Candidate, not necessarily displayed due to data boundaries. */
    private Integer preferredNOfBins;
    private Double startValue;
    private Double preferredBinWidth;
    /** Displayed range of the histogram */
    private Double displayedMinimum, displayedMaximum;
    private Double binWidth;
    /** The really used number of bins... there is also preferredNOfBins */
    private Integer nOfBins;
    /** Height of each bin summed over all series */
    private int[] binHeights = new int[0];

    /* package-private */
    void setNumberOfBins(Integer nOfBins) {
        this.preferredNOfBins = nOfBins;
    }

    /* package-private */
    void setStartValue(Double startValue) {
        this.startValue = startValue;
    }

    /* package-private */
    void setStep(Double step) {
        this.preferredBinWidth = step;
    }

    /* package-private */
    Double getBinWidth() {
        return binWidth;
    }

    /* package-private */
    Integer getNumberOfBins() {
        return nOfBins;
    }

    /**
     * Setting of min and max for this histogram model. Uses the setting from the model properties.
     * Note that both min &lt; max and min &lt;= max is possible.
     */
    private void adjustSeriesWithRealValues() {
        final ChartData<PointData> allSeriesData = new ChartData<PointData>(getAllSeriesData());
        // Filtered again here because compareTo in max and min fails on the null value of a NULL
        // point.
        allSeriesData.filter(NOT_NULL_PREDICATE);
        Preconditions.checkState(!allSeriesData.isEmpty(), "either foreground or background data are non-empty");
        final Double dataMax = Collections.max(allSeriesData.getData()).getValue();
        final Double dataMin = Collections.min(allSeriesData.getData()).getValue();

        displayedMinimum = hasStartValue() ? startValue : dataMin;
        if (hasPreferredBinWidth()) {
            // width is set
            binWidth = preferredBinWidth;
            if (hasPreferredNumberOfBins()) {
                // min plus width for all preferred bins
                nOfBins = preferredNOfBins;
                // E.g. start 0, width 2, 5 bins gives maximum 10.
                displayedMaximum = displayedMinimum + nOfBins * binWidth;
            } else {
                // bins according to min-max and width
                displayedMaximum = dataMax;
                final double nOfBinsD = (displayedMaximum - displayedMinimum) / binWidth;
                // The last bin may not be full, so we must round up:
                nOfBins = (int) Math.ceil(nOfBinsD);
                // E.g. width 2.5 gives exactly 4.0, so 5 bins.
                if (Math.ceil(nOfBinsD) == nOfBinsD) {
                    // don't exclude the last row
                    nOfBins++;
                }
            }
        } else {
            Preconditions.checkState(hasPreferredNumberOfBins(),
                    "must have at least preferredNOfBins or preferredBinWidth");
            // nbins and (dataMax - dataMin) is set
            displayedMaximum = dataMax;
            nOfBins = preferredNOfBins;
            // E.g. range 0..10 with 4 bins gives width 2.5.
            binWidth = (displayedMaximum - displayedMinimum) / nOfBins;
            // no need to adjust displayedMaximum
        }
        // A start value above the data maximum would otherwise give an inverted range.
        if (displayedMaximum < displayedMinimum) {
            // collapse to an empty range
            displayedMaximum = displayedMinimum;
        }
        if (displayedMaximum.equals(displayedMinimum)) {
            // exactly one bin
            nOfBins = 1;
            binWidth = 0.1;
        }
        // Drops values outside the displayed range, e.g. those below a start value or above a
        // maximum set by start, width and bins.
        filterAllSeries(new Predicate<PointData>() {
            @Override
            public boolean apply(PointData d) {
                return d.getValue() >= displayedMinimum && d.getValue() <= displayedMaximum;
            }
        });
    }

    private boolean hasStartValue() {
        return startValue != null;
    }

    private boolean hasPreferredBinWidth() {
        return preferredBinWidth != null;
    }

    private boolean hasPreferredNumberOfBins() {
        return preferredNOfBins != null;
    }

    //////////////</editor-fold>

    boolean isEmpty() {
        return dataset.getSeriesCount() == 0;
    }

    private static DefaultTableXYDataset newDataSet() {
        final DefaultTableXYDataset dataset = new DefaultTableXYDataset();
        // Bar widths are then taken from the spacing of the X values.
        dataset.setAutoWidth(true);
        return dataset;
    }

    private static final Predicate<? super PointData> NOT_NULL_PREDICATE = new Predicate<PointData>() {
        @Override
        public boolean apply(PointData d) {
            return !d.isNull();
        }
    };

    @Override
    protected ChartData<PointData> extractModelData(RelationalData data) {
        final ChartData<PointData> chartData = new ChartData<PointData>();
        for (Comparable<?> id : data.rowIds()) {
            RelationalData.Row row = data.row(id);
            Object val = row.value(getWidgetSettings().getBoundField().getId());
            if (val == null) {
                chartData.put(id, PointData.NULL);
            } else {
                // Null values are kept as the shared NULL point so the row ID stays known until
                // filtering.
                chartData.put(id, new PointData(toDouble(val), extractCategoryValue(row)));
            }
        }
        return chartData;
    }

    public static final class PointData extends XYChartModel.CategoryData
            implements Comparable<PointData> {

        static final PointData NULL = new PointData(null, null);
        private final Double value;

        PointData(final Double value, final Comparable<?> categoryValue) {
            super(categoryValue);
            this.value = value;
        }

        Double getValue() {
            return value;
        }

        @Override
        public int compareTo(final PointData o) {
            // Fails on NULL points; they must be filtered before sorting or comparing.
            return getValue().compareTo(o.getValue());
        }

        boolean isNull() {
            // Identity test: only the shared NULL instance counts, not another point built with a
            // null value.
            return this == NULL;
        }

        @Override
        public String toString() {
            return super.toStringHelper()
                    .add("value", value)
                    .toString();
        }
    }
}
