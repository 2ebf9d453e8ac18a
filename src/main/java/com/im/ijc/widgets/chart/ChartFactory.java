/*
 * Registered as a widget factory service under "chartWidgetFactory" and used only to restore saved
 * charts. restoreWidget picks one of four specialized factories from the settings class and
 * delegates to it, and updateWidgetFields does the same from the widget class. createWidget and
 * askRebind always throw UnsupportedOperationException. The four factories are looked up by id
 * once, in the static initializer, from the default factories provider.
 */
package com.im.ijc.widgets.chart;

import com.chemaxon.ijc.form.api.AbstractChartWidget;
import com.chemaxon.ijc.form.api.BoxPlotWidget;
import com.chemaxon.ijc.form.api.HistogramWidget;
import com.chemaxon.ijc.form.api.RadarChartWidget;
import com.chemaxon.ijc.form.api.ScatterPlotWidget;
import com.google.common.base.Optional;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.chart.boxplot.BoxPlotFactory;
import com.im.ijc.widgets.chart.boxplot.BoxPlotSettings;
import com.im.ijc.widgets.chart.histogram.HistogramFactory;
import com.im.ijc.widgets.chart.histogram.HistogramSettings;
import com.im.ijc.widgets.chart.radar.RadarChartFactory;
import com.im.ijc.widgets.chart.radar.RadarChartSettings;
import com.im.ijc.widgets.chart.scatter.ScatterPlotFactory;
import com.im.ijc.widgets.chart.scatter.ScatterPlotSettings;
import com.im.ijc.widgets.common.GenericWidgetFactory;

import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

/**
 * Generic widget factory for {@link AbstractChartWidget} widgets.
 * <p>The {@link ChartFactory} is used to restore existing charts. New charts must
 * be created using the specialized creator factories, such as
 * {@link RadarChartFactory}.
 * 
 *
 * @param <W> Type of the {@link AbstractChartWidget}
 */
@ServiceProvider(service = IJCWidgetFactory.class)
public final class ChartFactory<W extends AbstractChartWidget> extends GenericWidgetFactory<W> {

    /**
     * The same id is written into descriptors built by AbstractChartFactory.askRebind.
     */
    public static final String FACTORY_ID = "chartWidgetFactory";

    private static final RadarChartFactory RADAR_CHART_FACTORY;

    private static final ScatterPlotFactory SCATTER_PLOT_FACTORY;

    private static final BoxPlotFactory BOX_PLOT_FACTORY;

    private static final HistogramFactory HISTOGRAM_FACTORY;

    static {
        // This runs when the class is first initialized. A factory registered under one of these
        // ids with a different type makes the cast throw ClassCastException.
        IJCWidgetFactory.Provider provider = IJCWidgetFactoriesProvider.getDefault();

        RADAR_CHART_FACTORY = (RadarChartFactory) provider.findFactoryById("radarChartFactory");
        SCATTER_PLOT_FACTORY = (ScatterPlotFactory) provider.findFactoryById("scatterPlotFactory");
        BOX_PLOT_FACTORY = (BoxPlotFactory) provider.findFactoryById("boxPlotFactory");
        HISTOGRAM_FACTORY = (HistogramFactory) provider.findFactoryById("histogramFactory");
    }

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor data) {
        throw new UnsupportedOperationException("Individual chart factories should be used to create new charts.");
    }

    /**
     * Null or unrecognised settings fail every instanceof check and end in
     * IllegalArgumentException.
     */
    private AbstractChartFactory findNewFactory(Object settings) {

        if (settings instanceof HistogramSettings) {
            return HISTOGRAM_FACTORY;
        } else if (settings instanceof ScatterPlotSettings) {
            return SCATTER_PLOT_FACTORY;
        } else if (settings instanceof RadarChartSettings) {
            return RADAR_CHART_FACTORY;
        } else if (settings instanceof BoxPlotSettings) {
            return BOX_PLOT_FACTORY;
        } else {
            throw new IllegalArgumentException("unknown settings type: " + settings);
        }
    }

    /**
     * Mirrors the settings-based lookup, using the widget class for field updates.
     */
    private AbstractChartFactory findNewFactory(W chartWidget) {

        if (chartWidget instanceof HistogramWidget) {
            return HISTOGRAM_FACTORY;
        } else if (chartWidget instanceof ScatterPlotWidget) {
            return SCATTER_PLOT_FACTORY;
        } else if (chartWidget instanceof RadarChartWidget) {
            return RADAR_CHART_FACTORY;
        } else if (chartWidget instanceof BoxPlotWidget) {
            return BOX_PLOT_FACTORY;
        } else {
            throw new IllegalArgumentException("unknown chart widget type: " + chartWidget);
        }
    }

    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor data) {

        Object settings = data.getSettings();
        // The settings object alone decides which specialized factory rebuilds the widget.
        return findNewFactory(settings).restoreWidget(data);
    }

    public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor data,
            List<? extends DFField> formBoundFields) {
        // Rebinding of existing charts is not handled by this factory.
        throw new UnsupportedOperationException("askRebind unsupported. The live charts use customizer for rebinding."
                + " To create a new chart, use a specialized chart factory.");
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(ChartFactory.class, "LBL_ChartFactory");
    }

    @Override
    public void updateWidgetFields(W widget, Map<? extends DFField, ? extends DFField> fieldsMapping) {
        // Field remapping is delegated to the factory matching the widget's concrete type.
        findNewFactory(widget).updateWidgetFields(widget, fieldsMapping);
    }

}
