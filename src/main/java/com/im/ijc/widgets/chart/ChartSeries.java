/*
 * An identified and described series of chart data. Three factory methods create the reserved
 * selection, foreground and background series with fixed IDs and bundle-localised descriptions,
 * and ChartModel builds its series through them.
 */
package com.im.ijc.widgets.chart;

import com.google.common.base.MoreObjects;

import java.awt.Paint;

import org.openide.util.NbBundle;

/**
 * Model of series of one chart record.
 *
 * @param <T> the type of chart data elements
 */
public final class ChartSeries<T> implements Comparable<ChartSeries<T>> {

    /**
     * Fixed IDs given to the series that the factory methods create.
     */
    public static final String SELECTION_SERIES_ID = "<IJC-selection-series-id>";
    public static final String FOREGROUND_SERIES_ID = "<IJC-foreground-series-id>";
    public static final String BACKGROUND_SERIES_ID = "<IJC-background-series-id>";

    // reserved series numbers
    public static final int SELECTION_SERIES_NUMBER = 0;

    private final Comparable<?> id;
    private final String description;

    private final ChartData<T> data;

    public ChartSeries(Comparable<?> id, String description) {
        this(id, description, new ChartData<T>());
    }

    public ChartSeries(Comparable<?> id, String description, ChartData<T> data) {
        this.id = id;
        this.description = description;
        // The series holds a new ChartData instance constructed from the passed one, not the
        // passed instance itself.
        this.data = new ChartData<T>(data);
    }

    static <T> ChartSeries<T> createSelectionSeries(ChartData<T> data) {
        return new ChartSeries<T>(SELECTION_SERIES_ID, getMessage("ChartSeries.selection"), data);
    }

    static <T> ChartSeries<T> createForegroundSeries(ChartData<T> data) {
        return new ChartSeries<T>(FOREGROUND_SERIES_ID, getMessage("ChartSeries.foreground"), data);
    }

    static <T> ChartSeries<T> createBackgroundSeries(ChartData<T> data) {
        return new ChartSeries<T>(BACKGROUND_SERIES_ID, getMessage("ChartSeries.background"), data);
    }

    public Comparable<?> getID() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public ChartData<T> getData() {
        return data;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public int compareTo(ChartSeries<T> other) {
        // Series with a null ID sort before all others, and two null IDs compare equal. Otherwise
        // the IDs' own compareTo decides, which throws ClassCastException when the two IDs cannot
        // be compared with each other.
        if (id == null) {
            return other.id == null ? 0 : -1;
        } else {
            return other.id == null ? 1 : ((Comparable) id).compareTo(other.id);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("description", description)
                .add("size", data.size())
                .toString();
    }

    private static String getMessage(String key) {
        return NbBundle.getMessage(ChartSeries.class, key);
    }

    /**
     * Model of series info of one chart record.
     */
    public interface Info {

        /**
         * Per-index queries about a chart's series; the second overload adds a highlighted flag.
         */
        Paint getPaintForSeries(int series);

        Paint getPaintForSeries(int series, boolean highlighted);

        boolean isSeriesVisibleInLegend(int series);

        boolean isBackgroundSeriesIndex(int series);

        boolean isForegroundSeriesIndex(int series);
    }
}
