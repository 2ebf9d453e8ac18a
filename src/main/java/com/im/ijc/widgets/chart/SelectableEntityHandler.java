/*
 * Turns mouse clicks and moves on a chart into selection and hover changes on a
 * `SelectableEntityChart`, and ignores both while the chart is computing its model. A click on an
 * item toggles or replaces its selection, with Shift adding or removing instead. A plain click on
 * the plot background or on an entity with no item clears the selection. A move shows the hand
 * cursor over an item inside the screen data area, and the chart UI is refreshed only when the
 * hovered item changes.
 */
package com.im.ijc.widgets.chart;

import com.google.common.base.Objects;
import com.im.commons.ui.UIUtilities;

import java.awt.Point;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.PlotEntity;

public final class SelectableEntityHandler<S, E extends ChartEntity> {

    private final Chart<?, ?, ?> chart;
    private final SelectableEntityChart<S, E> seChart;

    public SelectableEntityHandler(SelectableEntityChart<S, E> seChart,
            Chart<?, ?, ?> chart) {
        this.seChart = seChart;
        this.chart = chart;
    }

    public void chartMouseClicked(ChartMouseEvent event) {
        if (chart.isComputingModel()) {
            return;
        }
        ChartEntity entity = event.getEntity();
        E e = seChart.safeCast(entity);
        // a click on the plot background clears the selection
        if (e == null && !(entity instanceof PlotEntity)) {
            return;
        }
        boolean addModifier = UIUtilities.hasShiftModifier(event.getTrigger());
        S selectable = e == null ? null : seChart.retrieveSelectable(e);
        if (selectable == null) {
            // A Shift-click on the background or on an entity with no item keeps the current
            // selection.
            if (!addModifier) {
                seChart.setEmptySelection();
            }
        } else {
            // A plain click on an already selected item clears the whole selection rather than
            // keeping just that item.
            if (seChart.isSelected(selectable)) {
                if (addModifier) {
                    seChart.removeFromSelection(selectable);
                } else {
                    seChart.setEmptySelection();
                }
            } else {
                if (addModifier) {
                    seChart.addToSelection(selectable);
                } else {
                    seChart.select(selectable);
                }
            }
        }
    }

    public void chartMouseMoved(ChartMouseEvent event) {
        if (chart.isComputingModel()) {
            chart.setDefaultCursor();
            return;
        }
        S oldHoveredBin = seChart.getHovered();
        Point p = event.getTrigger().getPoint();
        E e = seChart.safeCast(event.getEntity());
        S newHovered = null;
        // Hover counts only inside the screen data area and never for background entities, so
        // those fall through to the default cursor.
        if (e != null && chart.getBrowseModeComponent().containsInScreenDataArea(p)
                && !seChart.isBackgroundEntity(e)) {
            newHovered = seChart.retrieveSelectable(e);
        }
        if (newHovered == null) {
            chart.setDefaultCursor();
        } else {
            chart.setHandCursor();
        }
        // `Objects.equal` accepts nulls, so leaving an item reports null once and then stops
        // refreshing.
        if (!Objects.equal(oldHoveredBin, newHovered)) {
            seChart.reflectHoveredInUI(newHovered);
            chart.refreshChartUI();
        }
    }

}
