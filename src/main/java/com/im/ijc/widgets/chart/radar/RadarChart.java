/*
 * Drives a radar chart widget: the model turns fetched rows into a category dataset, and this
 * class pushes that dataset onto the plot together with per-axis origins and max values, web fill,
 * tick visibility and series strokes from the settings. The browse and build-mode panels are
 * created lazily on first request and then reused. Build mode always shows a placeholder dataset
 * of zeros with one series per axis name, so the axes draw without real data. The browse plot gets
 * the same placeholder when the model has no rows, and the legend and series heads are then
 * hidden.
 */
package com.im.ijc.widgets.chart.radar;

import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.widgets.chart.Chart;
import com.im.ijc.widgets.chart.IJCChartColors;
import com.im.ijc.widgets.chart.IJCChartFactory;
import com.im.ijc.widgets.chart.IJCChartPanel;

import java.awt.BasicStroke;
import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.JComponent;

import org.jfree.chart.ChartPanel;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.openide.util.NbBundle;

/**
 * Widget that displays a chart with (theoretically) unlimited number of radial axes, each connected
 * into one categorical x axis.
 */
public class RadarChart extends Chart<RadarChartModel.RowData, RadarChartSettings, IJCSpiderWebPlot> {

    /**
     * Row limit handed to the Chart superclass constructor.
     */
    private static final int MAXIMUM_ROWS_LIMIT_WITHOUT_LICENCE = 5;

    private RadarChartPanel radarChartPanel;

    private ChartPanel buildModePanel;
    /**
     * Field initialisers run after the superclass constructor returns, so getWidgetSettings() must
     * already return settings by then.
     */
    private final RadarChartModel model = new RadarChartModel(getWidgetSettings());

    public RadarChart(DesignerHandleDescriptor descriptor) {
        super(descriptor, MAXIMUM_ROWS_LIMIT_WITHOUT_LICENCE);
        // Binds the plot to the model's live dataset at first; ensureFreshDataSet later replaces
        // it with a clone or a placeholder.
        getPlot().setDataset(model.getDataset());
    }

    @Override
    public IJCChartPanel<RadarChartModel.RowData, RadarChartSettings, IJCSpiderWebPlot> getBrowseModeComponent() {
        // Created on the first call and reused after that.
        if (radarChartPanel == null) {
            radarChartPanel = IJCChartFactory.createRadarChartPanel(this);
        }
        return radarChartPanel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String propName = evt.getPropertyName();
        // Only a change of the foreground dataset type is handled here: new data is requested
        // first, then listeners are told the settings changed.
        if ("foregroundDatasetType".equals(propName)) {
            requestNewData();
            fireSettingsChanged();
        }
    }

    @Override
    protected SelectionDescription createSelectionForRectangle(Range xAxisSelection, Range yAxisSelection) {
        // Rectangle selection is not available on radar charts; this always throws.
        throw new UnsupportedOperationException("Not supported for Radar chart.");
    }

    @Override
    protected RadarChartModel getModel() {
        return model;
    }

    @Override
    public JComponent getBuildModeRenderer() {
        if (buildModePanel == null) {
            buildModePanel = IJCChartFactory.createBuildModeRadarChartPanel(this);
        }
        return buildModePanel;
    }

    @Override
    public List<? extends DFField> getBoundFields() {
        RadarChartSettings settings = getWidgetSettings();
        // Bound fields are the data fields in axis order, with the legend field appended last when
        // it resolves.
        List<DFField> fields = Lists.newArrayList(settings.getFields());
        if (settings.getLegendField() != null) {
            fields.add(settings.getLegendField());
        }
        return fields;
    }

    @Override
    public List<? extends DFField> getDataFields() {
        return getBoundFields();
    }

    @Override
    protected void setSettings(RadarChartSettings settings) {
        super.setSettings(settings);
        // Keeps the model's category names in step with the new settings, because the model pairs
        // each row value with a name by position.
        getModel().setCategoryNames(settings.getFieldNames());
    }

    @Override
    protected boolean customize() {
        return customize(new RadarChartCustomizer());
    }

    @Override
    protected void updateChartUI(boolean promote) {
        // Series strokes and paints are refreshed before the superclass update runs, so that
        // update sees the current widths and selection colours.
        updateSeriesStrokes();
        super.updateChartUI(promote);
    }

    @Override
    public void updateFromSettings() {
        super.updateFromSettings();
        updateWebFilled();
        updateAxisTickVisible();
        updateSeriesStrokes();
    }

    @Override
    protected void updateAxesFromSettings() {
        updateOrigins();
        updateMaxValues();
        getModel().setCategoryNames(getWidgetSettings().getFieldNames());
        // The build-mode plot never shows real rows, only the zero placeholder.
        getBuildModePlot().setDataset(generateFakeDataSet());
    }

    /**
     * Each axis name gets its own series key with a single zero value; for names [A, B, C] the
     * cells are (0, A), (1, B) and (2, C), all 0.
     */
    private CategoryDataset generateFakeDataSet() {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        int row = 0;
        for (String catName : getWidgetSettings().getFieldNames()) {
            dataset.addValue(0, Integer.valueOf(row++), catName);
        }
        return dataset;
    }

    @Override
    protected void ensureFreshDataSet() {
        // With no rows the plot gets the placeholder; otherwise it gets the model's cloneDataset
        // result rather than the dataset that recomputeSeries clears and refills.
        if (hasEmptyDataSet()) {
            getPlot().setDataset(generateFakeDataSet());
        } else {
            getPlot().setDataset((CategoryDataset) getModel().cloneDataset());
        }
        // Origins and max values are applied again after the dataset is swapped.
        updateOrigins();
        updateMaxValues();
    }

    private void updateWebFilled() {
        getPlot().setWebFilled(getWidgetSettings().getWebFilled());
    }

    private void updateAxisTickVisible() {
        getPlot().setAxisTickVisible(getWidgetSettings().isAxisTickVisible());
    }

    private void updateOrigins() {
        List<Double> origins = getWidgetSettings().getOrigins();
        // Origin i goes to axis i; the list has one entry per data field, and null entries are
        // passed through as they are.
        for (int i = 0; i < origins.size(); i++) {
            getPlot().setOrigin(i, origins.get(i));
        }
    }

    private void updateMaxValues() {
        List<Double> maxValues = getWidgetSettings().getMaxValues();
        for (int i = 0; i < maxValues.size(); i++) {
            getPlot().setMaxValue(i, maxValues.get(i));
        }
    }

    private void updateSeriesStrokes() {
        // With no rows the legend is hidden and the head outline width and head size are set to
        // zero, so the placeholder shows no markers.
        if (hasEmptyDataSet()) {
            getChart().setLegendVisible(false);
            getPlot().setHeadOutlineStroke(new BasicStroke(0));
            getPlot().setHeadPercent(0);
        } else {
            getChart().setLegendVisible(true);
            CategoryDataset dataset = getModel().getDataset();
            float lineWidth = getWidgetSettings().getLineWidth();
            // Head outline and head size grow with the line width; for a width of 2 the outline is
            // 2/10 + 0.5 = 0.7 and the head percent is 0.01 + 2/400 = 0.015.
            float headStroke = lineWidth / 10 + 0.5f;
            getPlot().setHeadOutlineStroke(new BasicStroke(headStroke));
            getPlot().setHeadPercent(0.01f + lineWidth / 400);
            // Each dataset row gets the configured line width and the paint the model gave its row
            // key.
            for (int i = 0; i < dataset.getRowCount(); i++) {
                getPlot().setSeriesOutlineStroke(i, new BasicStroke(lineWidth));
                getPlot().setSeriesPaint(i, getModel().getSeriesPaint(dataset.getRowKey(i)));
            }

            // Unless the foreground is set to the selection, the series positions recorded by the
            // model are redrawn at three times the line width in the selection colour.
            if (!getWidgetSettings().isForegroundSetToSelection()) {
                for (Integer selectedSeries : getModel().getSelectedSeriesIndices()) {
                    getPlot().setSeriesOutlineStroke(selectedSeries, new BasicStroke(lineWidth * 3));
                    getPlot().setSeriesPaint(selectedSeries, IJCChartColors.SELECTION_COLOR);
                }
            }
        }
    }

    private boolean hasEmptyDataSet() {
        // Emptiness is judged on the model's dataset, not on whatever the plot currently shows.
        return getModel().getDataset().getRowCount() == 0;
    }

    @Override
    protected String getWidgetTypeDisplayName() {
        return NbBundle.getMessage(RadarChart.class, "LBL_factory");
    }

}
