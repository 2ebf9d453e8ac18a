/*
 * Draws box-and-whisker plots with fixed sizes and colours, and overrides item paint so that
 * selected columns use the selection colour and the hovered column is drawn brighter. Callers pass
 * column indexes to the two setters. Both setters only store state, and equals and hashCode
 * include that state.
 */
package com.im.ijc.widgets.chart.boxplot;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.im.ijc.widgets.chart.IJCChartColors;

import java.awt.Color;
import java.awt.Paint;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;

/**
 * 
 * Box and whisker renderer which highlights selected and hovered categories.
 */
public final class IJCBoxAndWhiskerRenderer extends BoxAndWhiskerRenderer {

    /**
     * Column index of the hovered category, or null when there is none.
     */
    private Integer hoveredSeries;
    private final Set<Integer> selectedSeries = Sets.newHashSet();

    public IJCBoxAndWhiskerRenderer() {
        super();

        setMaximumBarWidth(0.1);
        setBaseToolTipGenerator(new IJCBoxAndWhiskerToolTipGenerator());
        setWhiskerWidth(0.6);
        
        // Only series 0 is coloured because the dataset puts every category under one row key.
        setSeriesPaint(0, IJCChartColors.FOREGROUND_COLOR);        
        
        Color gray = new Color(130,130,130);
        setArtifactPaint(gray);
        setBaseOutlinePaint(gray);
    }

    public void setHoveredSeries(Integer hoveredSeries) {
        this.hoveredSeries = hoveredSeries;
    }

    void setSelectedSeries(Iterable<Integer> selectedSeries) {
        this.selectedSeries.clear();
        Iterables.addAll(this.selectedSeries, selectedSeries);
    }
    
    /**
     * Selection overrides the base paint, and hover brightens either one: a column that is both
     * selected and hovered gets the brightened selection colour. The base paint must be a Color
     * for the cast to succeed.
     */
    @Override
    public Paint getItemPaint(int row, int column) {
        Color color =
                Iterables.contains(selectedSeries, column)
                        ? IJCChartColors.SELECTION_COLOR
                        : (Color) super.getItemPaint(row, column);

        return Integer.valueOf(column).equals(hoveredSeries)
                ? color.brighter() : color;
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
        final IJCBoxAndWhiskerRenderer rhs = (IJCBoxAndWhiskerRenderer) obj;
        return new EqualsBuilder()
                  .appendSuper(super.equals(obj))
                  .append(hoveredSeries, rhs.hoveredSeries)
                  .append(selectedSeries, rhs.selectedSeries)
                  .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(61, 15).appendSuper(super.hashCode()).append(hoveredSeries).append(selectedSeries).toHashCode();
    }
}
