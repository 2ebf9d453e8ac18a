package com.im.ijc.widgets.chart;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.form.api.AbstractWidget;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.commons.ui.UIUtilities;

import java.awt.Paint;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jfree.data.xy.XYDataset;

/**  Dataset wrapper for XY charts that supports categorization. This class allows concrete 
  subclasses to implement a dataset with independent (selected) and dependent 
  (unselected) series. In addition, it provides common implementation for 
  categorization of the dependent series, and common implementation for supplying
  paints (colors) for series.
  @param <S> Chart Settings type. 
 */
public abstract class XYChartModel<T extends XYChartModel.CategoryData, 
        S extends XYChartSettings<S, ? extends AbstractWidget>>
        extends ChartModel<T, S> {
    
    /** Base class for series data objects that carry a category.
     */
    public static class CategoryData {
        /**
         * A null category is reported under this label and therefore forms its own partition.
         */
        private static final String NULL_CATEGORY = "<null>";
        private final Comparable<?> category;

        public CategoryData(Comparable<?> category) {
            this.category = category;
        }
        
        public String getCategoryAsString() {
            return MoreObjects.firstNonNull(category, NULL_CATEGORY).toString();
        }
        
        public MoreObjects.ToStringHelper toStringHelper() {
            return MoreObjects.toStringHelper(this).add("category", category);
        }
    }

    /** Flag indicating whether current dataset is categorized. */
    private boolean categorized;
    /** Mapping of series ID to Java Paint. */
    private final Map<Comparable<?>, Paint> seriesPaints = Maps.newHashMap();
    /** Paint objects for all series in current order. 
        NOTE: length of this array is equal to the number of series! 
        Do not update partially! */
    private Paint[] seriesPaintSequence = new Paint[0];
    /** Index of background series, null if it's not drawn. */
    private Integer backgroundSeriesIndex;
    
    public XYChartModel(S settings) {
        super(settings);
    }

    /** Concrete subclasses should supply here their actual dataset. */
    @Override
    protected abstract XYDataset getDataset();
    
    /** This method should process entire single series for rendering once the 
      series composition is changed. Such change, for instance, may be 
      categorization. */
    protected abstract void processSeriesData(ChartSeries<T> series);
    
    /** Sets the categorization flag that effectively splits the dependent 
      (unselected) series by category. */
    public void setCategorized(boolean categorized) {
        // Takes effect on the next refreshDataset call.
        this.categorized = categorized;
    }
    
    public boolean isCategorized() {
        return categorized;
    }

    /**
     * Series order is fixed: selection first, then foreground (one series, or one per category),
     * then background last. seriesPaintSequence[i] holds the paint of series i. For example,
     * selection, three categories and a background give five series, with background index 4.
     */
    protected synchronized void refreshDataset() {
        UIUtilities.checkNotEDT();
        // Split it into series.
        List<ChartSeries<T>> series = Lists.newArrayList();
        // Add custom selection series. 
        series.add(getSelectionSeries());
        // Add dependent (unselected) series. 
        ChartSeries<T> foregroundSeries = getForegroundSeries();
        if (isCategorized()) {
            Collection<ChartSeries<T>> partitions = partitionByCategory(
                    foregroundSeries.getData());
            series.addAll(partitions);
        } else {
            series.add(foregroundSeries);
        }
        // Add background series. 
        if (!getBackgroundSeries().isEmpty()) {
            series.add(getBackgroundSeries());
            backgroundSeriesIndex = series.size() - 1;
        } else {
            backgroundSeriesIndex = null;
        }
        // Create paint color sequence in actual order. 
        seriesPaintSequence = new Paint[series.size()];
        for (int i = 0; i < seriesPaintSequence.length; i++) {
            seriesPaintSequence[i] = processSeriesDataWithColor(series.get(i));
        }
    }     

    /** This method processes series then provides color settings (a Paint 
      object) for the series. 
      @return Paint object for series ID. */
    private Paint processSeriesDataWithColor(ChartSeries<T> series) {
        // Subclass should process the series data here. 
        processSeriesData(series); 
        // Paints are cached by series ID, so a series or category keeps its colour across
        // refreshes, and the palette advances only for IDs not seen before.
        Comparable<?> seriesID = series.getID();
        Paint paint = seriesPaints.get(seriesID);
        if (paint == null) {
            // Assign custom paints for custom series
            if ("<IJC-selection-series-id>".equals(seriesID)) {
                paint = IJCChartColors.SELECTION_COLOR;
            } else if ("<IJC-foreground-series-id>".equals(seriesID)) {
                paint = IJCChartColors.FOREGROUND_COLOR;
            } else if ("<IJC-background-series-id>".equals(seriesID)) {
                paint = IJCChartColors.BACKGROUND_COLOR;
            } else {
                // Assign color for the next series in palette. 
                paint = getNextPaint();
            }
            // Store assigned color for this series ID. 
            seriesPaints.put(series.getID(), paint);
        }
        return paint;
    }

    /** Returns a copy of the paint objects for all series in current order. */
    public Paint[] getSeriesPaintSequence() {
        return Arrays.copyOf(seriesPaintSequence, seriesPaintSequence.length);
    }  

    /** Splits big series into partitions by the category string of their 
      category data objects. */
    private Collection<ChartSeries<T>> partitionByCategory(
            ChartData<T> bigSeries) {
        // Keys are category strings in a TreeMap, so partitions come out in string order. For
        // example, categories "b", null and "a" give "<null>", "a", "b".
        Map<Comparable<?>, ChartSeries<T>> partitions = Maps.newTreeMap();
        for (Map.Entry<Comparable<?>, T> entry : bigSeries.getIDsToData()) {
            T pointData = entry.getValue();
            Comparable<?> category = pointData.getCategoryAsString();
            ChartSeries<T> partition = partitions.get(category);
            if (partition == null) {
                partition = new ChartSeries<T>(category, category.toString());
                partitions.put(category, partition);                
            }
            // Diminish points to category level with maintained ID!
            partition.getData().put(entry.getKey(), pointData);
        }
        // Return partitions sorted by category. 
        return partitions.values();
    }

    /**
     * Call only when isBackgroundSeriesVisible() is true; unboxing a null index throws
     * NullPointerException.
     */
    public int getBackgroundSeriesIndex() {
        return backgroundSeriesIndex;
    }

    boolean isBackgroundSeriesVisible() {
        return backgroundSeriesIndex != null;
    }    

    /** Extracts category value from relational data row. */
    protected Comparable<?> extractCategoryValue(RelationalData.Row row) {
        return extractCategoryValue(row, getWidgetSettings().getCategoryField());
    }
}
