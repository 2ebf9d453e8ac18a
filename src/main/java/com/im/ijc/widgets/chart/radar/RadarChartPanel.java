/*
 * Browse-mode panel for the radar chart; its popup menu holds only the foreground-layer submenu,
 * labelled from the resource bundle, followed by a separator.
 */
package com.im.ijc.widgets.chart.radar;

import com.im.ijc.widgets.chart.IJCChartPanel;
import com.im.ijc.widgets.chart.IJCJFreeChart;

import javax.swing.JPopupMenu;

import org.openide.util.NbBundle;

public class RadarChartPanel extends IJCChartPanel<RadarChartModel.RowData, RadarChartSettings, IJCSpiderWebPlot> {

    public RadarChartPanel(IJCJFreeChart chart, RadarChart chartWidget) {
        super(chart, chartWidget);
    }

    @Override
    protected void initPopupMenu(JPopupMenu popupMenu) {
        addForegroundLayerSubmenu(popupMenu, NbBundle.getMessage(RadarChartPanel.class, "RadarChartPanel.Menu.Data"));

        popupMenu.addSeparator();
    }

}
