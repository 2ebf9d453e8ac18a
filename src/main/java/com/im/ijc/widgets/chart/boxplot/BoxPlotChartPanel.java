/*
 * Box plot browse panel that enables mouse-wheel zoom, sets tooltip timings and builds a popup
 * menu of range zoom and reset items.
 */
package com.im.ijc.widgets.chart.boxplot;

import com.im.ijc.widgets.chart.Chart;
import com.im.ijc.widgets.chart.IJCChartPanel;
import com.im.ijc.widgets.chart.IJCJFreeChart;

import javax.swing.JPopupMenu;

import org.jfree.chart.plot.CategoryPlot;

/**
 * Chart panel UI component for the box and whisker chart.
 * 
 */
public final class BoxPlotChartPanel extends IJCChartPanel<BoxPlotModel.PointData, BoxPlotSettings, CategoryPlot> {

	public BoxPlotChartPanel(IJCJFreeChart chart,
			Chart<BoxPlotModel.PointData, BoxPlotSettings, CategoryPlot> chartWidget) {
		super(chart, chartWidget);
		setMouseWheelEnabled(true);
		// Tooltips appear after 250 ms and stay up for as long as 60 seconds.
		setDismissDelay(60000);
		setInitialDelay(250);
		setReshowDelay(250);
	}

	@Override
	protected void initPopupMenu(JPopupMenu menu) {
		// The popup offers zoom in, zoom out and range reset, followed by a separator.
		menu.add(createMenuItem(ZOOM_IN_TEXT, "ZOOM_IN_RANGE"));
		menu.add(createMenuItem(ZOOM_OUT_TEXT, "ZOOM_RANGE_BOTH"));
		addResetRangeItem(menu);

		menu.addSeparator();
	}
}
