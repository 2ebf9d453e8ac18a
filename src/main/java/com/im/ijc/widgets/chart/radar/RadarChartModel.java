/*
 * Turns fetched relational rows into a category dataset for the radar chart. extractModelData
 * reads one Double per configured field plus a legend value for each row. recomputeSeries then
 * merges the foreground and selection data, sorts it by ID and writes each row as a series keyed
 * by its legend, with one column per category name. Along the way it records which series
 * positions belong to the selection and gives each new legend key a paint, both of which
 * RadarChart reads when styling series. Category names must match the field order, because values
 * are paired with names by position.
 */
package com.im.ijc.widgets.chart.radar;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.df.api.ddl.DFField;
import com.im.ijc.widgets.chart.ChartData;
import com.im.ijc.widgets.chart.ChartModel;

import java.awt.Paint;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class RadarChartModel extends ChartModel<RadarChartModel.RowData, RadarChartSettings> {

    private final DefaultCategoryDataset dataset;
    /**
     * Must hold at least as many names as each row has values, or addRow's next() throws
     * NoSuchElementException.
     */
    private List<? extends String> categoryNames;

    private final List<Integer> selectedSeriesIndices;
    /**
     * Paints stay in this map across recomputations, so a legend key keeps the colour it was first
     * given.
     */
    private final Map<Comparable<?>, Paint> seriesPaints;

    RadarChartModel(RadarChartSettings settings) {
        super(settings);
        categoryNames = settings.getFieldNames();
        dataset = new DefaultCategoryDataset();
        selectedSeriesIndices = Lists.newArrayList();
        seriesPaints = Maps.newHashMap();
    }

    public void setCategoryNames(List<? extends String> categoryNames) {
        this.categoryNames = categoryNames;
    }

    @Override
    protected CategoryDataset getDataset() {
        return dataset;
    }

    @Override
    protected void recomputeSeries(List<? extends Comparable<?>> selectedIDs) {
        super.recomputeSeries(selectedIDs);

        // The dataset and the selected positions are rebuilt from scratch on each recomputation.
        dataset.clear();
        ChartData<RowData> series = new ChartData<RowData>();
        series.add(getForegroundSeries().getData());
        series.add(getSelectionSeries().getData());

        selectedSeriesIndices.clear();
        int seriesCounter = 0;
        // seriesCounter counts entries in sorted-ID order; with sorted IDs 3, 5 and 8 and only 5
        // selected, selectedSeriesIndices becomes [1].
        for (Map.Entry<Comparable<?>, RowData> entry : series.sortedCopyByID().getIDsToData()) {
            Comparable<?> id = entry.getKey();
            if (getSelectionSeries().getData().containsID(id)) {
                selectedSeriesIndices.add(seriesCounter);
            }
            RowData rowData = entry.getValue();
            addRow(rowData);
            seriesCounter++;
        }
    }

    private void addRow(RowData rowData) {
        Iterator<? extends String> catNames = categoryNames.iterator();
        for (Double value : rowData.getData()) {
            String catName = catNames.next();
            Comparable<?> seriesKey = rowData.getLegend();
            dataset.addValue(value, seriesKey, catName);

            Paint paint = seriesPaints.get(seriesKey);
            // A paint is drawn from getNextPaint only the first time a legend key is seen.
            if (paint == null) {
                seriesPaints.put(seriesKey, getNextPaint());
            }
        }
    }

    public List<Integer> getSelectedSeriesIndices() {
        return selectedSeriesIndices;
    }

    Paint getSeriesPaint(Comparable<?> seriesKey) {
        return seriesPaints.get(seriesKey);
    }

    @Override
    protected ChartData<RowData> extractModelData(RelationalData data) {
        ChartData<RowData> chartData = new ChartData<RowData>();
        for (Comparable<?> id : data.rowIds()) {
            RelationalData.Row row = data.row(id);
            List<Double> values = Lists.newArrayList();
            for (DFField field : getWidgetSettings().getFields()) {
                final Object val = row.value(field.getId());
                // Missing values stay null; any other value must be a Number or the cast throws
                // ClassCastException.
                values.add(val == null ? null : ((Number) val).doubleValue());
            }
            // The legend field must resolve, since getLegendField() returns null otherwise and
            // getId() would then throw.
            Comparable<?> legend = (Comparable<?>) row.value(getWidgetSettings().getLegendField().getId());

            RowData rowData = new RowData(values, legend);
            chartData.put(id, rowData);
        }
        return chartData;
    }

    /**
     * One row's values in field order plus its legend value.
     */
    public static final class RowData {

        private final List<Double> data;
        private final Comparable<?> legend;

        RowData(List<Double> data, Comparable<?> legend) {
            this.data = data;
            this.legend = legend;
        }

        public List<Double> getData() {
            return data;
        }

        public Comparable<?> getLegend() {
            // A null legend is reported as "<null>", so it can still serve as a series key.
            return MoreObjects.firstNonNull(legend, "<null>");
        }
    }

}
