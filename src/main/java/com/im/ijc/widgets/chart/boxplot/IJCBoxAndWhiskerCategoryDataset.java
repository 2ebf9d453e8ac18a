package com.im.ijc.widgets.chart.boxplot;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

final class IJCBoxAndWhiskerCategoryDataset extends DefaultBoxAndWhiskerCategoryDataset {
    
    /**
     * Dataset keeps track of number of values per category.
     */
    private final Map<Comparable<?>, Integer> numberOfValues = Maps.newHashMap();

    /**
     * Records the count per category. Adding the same category again replaces its count.
     */
    public void add(List<Double> values, Comparable<?> columnKey) {
        numberOfValues.put(columnKey, values.size());
        // a single fixed row key is used for all categories
        super.add(values, "<unused>", columnKey);
    }
    
    /**
     * Only categories added through add(List, Comparable) have a count. Others fail unboxing a
     * null.
     */
    public int getNumberOfValues(int column) {
        return numberOfValues.get(getColumnKey(column));
    }
}
