/*
 * Shared base for charts drawn on an XYPlot with an XYChartModel. Before the model update it
 * copies the category-field flag into the model. On refresh it hands the browse panel a cloned
 * data set with matching series paints. The build-mode plot then reuses the browse plot's axes.
 */
package com.im.ijc.widgets.chart;

import com.chemaxon.ijc.form.api.AbstractWidget;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;

public abstract class XYChart<T extends XYChartModel.CategoryData, 
        S extends XYChartSettings<S, ? extends AbstractWidget>> 
        extends Chart<T, S, XYPlot> {

    protected XYChart(DesignerHandleDescriptor descriptor) {
        super(descriptor);
    }

    @Override
    protected void updateModelWithUIHandling() {
        // Set before calling super so that the model update which follows sees the current
        // categorization.
        getModel().setCategorized(getWidgetSettings().hasCategoryField());
        super.updateModelWithUIHandling();
    }

    protected abstract Range getDefaultDomainAxisRange();

    protected abstract Range getDefaultRangeAxisRange();

    @Override
    protected abstract XYChartModel<T,S> getModel();
    
    @Override
    protected void ensureFreshDataSet() {
        // The panel receives a copy of the model's data set.
        XYDataset dsCopy = (XYDataset)getModel().cloneDataset();
        XYIJCChartPanel<T,S,XYPlot> panel = (XYIJCChartPanel<T,S,XYPlot>)getBrowseModeComponent();
        // The paint sequence has one entry per series, so it travels together with the data-set
        // copy it colours.
        panel.setDataset(dsCopy, getModel().getSeriesPaintSequence());
    }

    @Override
    public void updateFromSettings() {
        super.updateFromSettings();
        getBrowseModeComponent().setLegendVisible(getWidgetSettings().hasCategoryField());
    }

    @Override
    protected void updateAxesFromSettings() {
        S s = getWidgetSettings();
        // A new axis is built only when settings zoom is in use or the log-scale setting no longer
        // matches the current axis; otherwise the existing axis is kept.
        if (isUseSettingsZoom() || s.isXAxisLogScale() != ChartAxes.hasLogarithmicScale(getDomainAxis())) {
            getPlot().setDomainAxis(ChartAxes.newNumberAxis(s.getDomainAxisSettings(), getDefaultDomainAxisRange()));
        }
        if (isUseSettingsZoom() || s.isYAxisLogScale() != ChartAxes.hasLogarithmicScale(getRangeAxis())) {
            getPlot().setRangeAxis(ChartAxes.newNumberAxis(s.getRangeAxisSettings(), getDefaultRangeAxisRange()));
        }
        getBuildModePlot().setDomainAxis(getDomainAxis());
        getBuildModePlot().setRangeAxis(getRangeAxis());
    }

    private NumberAxis getDomainAxis() {
        return (NumberAxis)getPlot().getDomainAxis();
    }

    private NumberAxis getRangeAxis() {
        return (NumberAxis)getPlot().getRangeAxis();
    }

    public boolean isBackgroundSeriesVisible() {
        return getModel().isBackgroundSeriesVisible();
    }
}
