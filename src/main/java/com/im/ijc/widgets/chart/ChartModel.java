/*
 * Holds a chart's foreground and background data and derives three series from them: background,
 * foreground and selection. Subclasses supply extractModelData, which the two setters use to turn
 * RelationalData into ChartData that is then made unmodifiable. recomputeSeries builds the series
 * from those two data sets and the selected IDs, and filterAllSeries narrows them. Subclasses also
 * expose the resulting dataset through getDataset.
 */
package com.im.ijc.widgets.chart;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.form.api.AbstractWidget;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFField;

import java.awt.Paint;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.data.general.Dataset;
import org.jfree.util.PublicCloneable;

/**
 * Model of all chart classes contains foreground and background data.
 *
 * @param <T> the type of chart data elements
 * @param <S> the type of widget settings
 */
public abstract class ChartModel<T, S extends ChartSettings<S, ? extends AbstractWidget>> {

    private static final Logger LOGGER = Logger.getLogger(ChartModel.class.getName());

    private S settings;

    /**
     * Background series.
     */
    private ChartSeries<T> backgroundSeries;
    /**
     * Foreground series.
     */
    private ChartSeries<T> foregroundSeries;
    /**
     * Selection series.
     */
    private ChartSeries<T> selectionSeries;

    private ChartData<T> backgroundData;
    private ChartData<T> foregroundData;

    private final IJCChartColors chartColors;

    public ChartModel(S settings) {
        this.settings = settings;
        // clear() runs first so that backgroundData and foregroundData are never null after
        // construction. recomputeSeries rejects a null backgroundData.
        clear();

        chartColors = new IJCChartColors();

        backgroundSeries = ChartSeries.createBackgroundSeries(new ChartData<T>());
        foregroundSeries = ChartSeries.createForegroundSeries(new ChartData<T>());
        selectionSeries = ChartSeries.createSelectionSeries(new ChartData<T>());
    }

    // Settings
    protected S getWidgetSettings() {
        return settings;
    }

    protected void setWidgetSettings(S settings) {
        this.settings = settings;
    }

    // Series
    /**
     * Returns background series.
     */
    protected ChartSeries<T> getBackgroundSeries() {
        return backgroundSeries;
    }

    /**
     * Returns foreground series.
     */
    protected ChartSeries<T> getForegroundSeries() {
        return foregroundSeries;
    }

    /**
     * Returns selection series.
     */
    protected ChartSeries<T> getSelectionSeries() {
        return selectionSeries;
    }

    protected Paint getNextPaint() {
        return chartColors.getNextPaint();
    }

    /**
     * Replaces all three series with new instances instead of changing the old ones. Background
     * becomes the background data minus the foreground data, and foreground becomes the foreground
     * data. Selection becomes whatever removeIDs returns for the new foreground series' data and
     * the selected IDs, so the foreground series must be assigned before the selection line reads
     * it.
     */
    protected void recomputeSeries(List<? extends Comparable<?>> selectedIDs) {
        UIUtilities.checkNotEDT();
        Preconditions.checkNotNull(backgroundData, "backgroundData cannot be null");

        backgroundSeries = ChartSeries.createBackgroundSeries(backgroundData.difference(getForegroundData()));
        foregroundSeries = ChartSeries.createForegroundSeries(getForegroundData());
        selectionSeries = ChartSeries.createSelectionSeries(
                foregroundSeries.getData().removeIDs(selectedIDs));
    }

    /**
     * Filters only the data held by the current series; backgroundData and foregroundData are
     * untouched, so the next recomputeSeries starts again from the unfiltered data.
     */
    protected void filterAllSeries(Predicate<? super T> predicate) {
        foregroundSeries.getData().filter(predicate);
        backgroundSeries.getData().filter(predicate);
        selectionSeries.getData().filter(predicate);
    }

    /**
     * True only when all three series are empty; a single non-empty series makes it false.
     */
    protected boolean hasEmptySeries() {
        return backgroundSeries.isEmpty()
                && foregroundSeries.isEmpty()
                && selectionSeries.isEmpty();
    }

    /**
     * Prefers the background data and falls back to the foreground data only when the background
     * is empty.
     */
    protected ChartData<T> getAllSeriesData() {
        return !backgroundData.isEmpty() ? backgroundData : getForegroundData();
    }

    // Model data
    public ChartData<T> getForegroundData() {
        return foregroundData;
    }

    @VisibleForTesting
    public final void setForegroundData(RelationalData data) {
        foregroundData = extractModelDataUnmodifiable(data);
    }

    @VisibleForTesting
    public final void setBackgroundData(RelationalData data) {
        backgroundData = extractModelDataUnmodifiable(data);
    }

    /**
     * Returns null when no category field is given or the row holds null for it. Any other value
     * is cast to Comparable and throws ClassCastException if it is not one.
     */
    protected Comparable<?> extractCategoryValue(RelationalData.Row row, DFField catField) {
        Object catVal = catField == null ? null : row.value(catField.getId());
        return catVal == null ? null : (Comparable<?>) catVal;
    }

    private ChartData<T> extractModelDataUnmodifiable(RelationalData data) {
        ChartData<T> chartData = extractModelData(data);
        chartData.makeUnmodifiable();
        return chartData;
    }

    protected abstract ChartData<T> extractModelData(RelationalData data);

    /**
     * Throws ClassCastException for a value that is not a Number and NullPointerException for
     * null.
     */
    protected static double toDouble(Object xVal) {
        return ((Number) xVal).doubleValue();
    }

    final void clear() {
        clearBackgroundData();
        foregroundData = new ChartData<T>();
    }

    final void clearBackgroundData() {
        backgroundData = new ChartData<T>();
    }

    protected abstract Dataset getDataset();

    /**
     * Returns copy of the underlying dataset.
     */
    public synchronized <T> T cloneDataset() {
        try {
            // getDataset() must return a PublicCloneable, or the cast throws ClassCastException.
            // The clone is cast, unchecked, to the caller's target type, which is this method's
            // own T and not the class's.
            return (T) ((PublicCloneable) getDataset()).clone();
        } catch (CloneNotSupportedException ex) {
            // A failed clone is logged at SEVERE and rethrown unchecked, so callers never receive
            // null.
            LOGGER.log(Level.SEVERE, "Cloning of dataset failed", ex);
            throw new RuntimeException(ex);
        }
    }
}
