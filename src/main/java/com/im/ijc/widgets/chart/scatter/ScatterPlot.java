/*
 * Implements the scatter-plot chart widget on top of XYChart. It keeps a ScatterPlotModel built
 * from the widget settings and creates its browse-mode and build-mode panels lazily through
 * IJCChartFactory. It reports the fields the plot needs and maps a rectangle of data ranges to
 * foreground row indexes, which serve both rectangle selection and the panel's tooltip lookup.
 * Whenever settings change, it pushes them into the browse panel's renderer. It hides the tooltip
 * while a long computation runs and restores it from the settings afterwards.
 */
package com.im.ijc.widgets.chart.scatter;

import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.widgets.chart.ChartAxes;
import com.im.ijc.widgets.chart.IJCChartFactory;
import com.im.ijc.widgets.chart.XYChart;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.jfree.chart.ChartPanel;
import org.jfree.data.Range;
import org.openide.util.NbBundle;

public class ScatterPlot extends XYChart<ScatterPlotModel.PointData, ScatterPlotSettings> {

    /**
     * Created on the first getBrowseModeComponent() call. Every renderer and tooltip update goes
     * through that getter, so any of them may be the call that creates the panel.
     */
    private ScatterPlotChartPanel scatterPlotPanel;
    private ChartPanel buildModePanel;

    /**
     * Field initializers run after the XYChart constructor returns, so getWidgetSettings() here is
     * called on the already constructed superclass.
     */
    private final ScatterPlotModel model = new ScatterPlotModel(getWidgetSettings());

    public ScatterPlot(DesignerHandleDescriptor descriptor) {
        super(descriptor);
    }

    @Override
    public void activate(ViewDataProvider vdp) {
        // The superclass is activated first, then the panel. The panel's activate attaches the
        // tooltip and registers the panel as a property listener on this widget.
        super.activate(vdp);
        getBrowseModeComponent().activate();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        String propName = evt.getPropertyName();

        // Only these three property names trigger a settings event plus a full refresh. All other
        // properties are left to the superclass handler.
        if ("pointSize".equals(propName)
                || "pointSizeField".equals(propName)
                || "showToolTip".equals(propName)) {

            fireSettingsChanged();
            updateFromSettings();

        }

    }


    @Override
    public JComponent getBuildModeRenderer() {
        // Built once. The axes are synced from the settings only when the panel is first created.
        if (buildModePanel == null) {
            buildModePanel = IJCChartFactory.createBuildModeScatterPlotPanel(this);
            updateAxesFromSettings();
        }
        return buildModePanel;
    }

    /**
     * Lists fields in the order X, Y, category, point size, gradient, tooltip, skipping the unset
     * ones. Duplicates are not removed if the same field fills two roles. It is the same list as
     * getDataFields plus the tooltip field.
     */
    @Override
    public List<DFField> getBoundFields() {
        ScatterPlotSettings settings = getWidgetSettings();
        List<DFField> fields = Lists.newArrayList();

        if (settings.getXField() != null) {
            fields.add(settings.getXField());
        }
        if (settings.getYField() != null) {
            fields.add(settings.getYField());
        }
        if (settings.hasCategoryField()) {
            fields.add(settings.getCategoryField());
        }
        if (settings.hasPointSizeField()) {
            fields.add(settings.getPointSizeField());
        }
        if (settings.hasGradientField()) {
            fields.add(settings.getGradientField());
        }

        DFField toolTipField = settings.getToolTipField();
        if (toolTipField != null) {
            fields.add(toolTipField);
        }

        return fields;
    }

    /**
     * Same fields as getBoundFields but without the tooltip field.
     */
    @Override
    public List<DFField> getDataFields() {
        ScatterPlotSettings settings = getWidgetSettings();
        List<DFField> fields = Lists.newArrayList();

        if (settings.getXField() != null) {
            fields.add(settings.getXField());
        }
        if (settings.getYField() != null) {
            fields.add(settings.getYField());
        }
        if (settings.hasCategoryField()) {
            fields.add(settings.getCategoryField());
        }
        if (settings.hasPointSizeField()) {
            fields.add(settings.getPointSizeField());
        }
        if (settings.hasGradientField()) {
            fields.add(settings.getGradientField());
        }

        return fields;
    }

    @Override
    public ScatterPlotChartPanel getBrowseModeComponent() {
        if (scatterPlotPanel == null) {
            scatterPlotPanel = IJCChartFactory.createScatterPlotPanel(this);
        }
        return scatterPlotPanel;
    }

    @Override
    protected ScatterPlotModel getModel() {
        return model;
    }

    @Override
    protected SelectionDescription createSelectionForRectangle(Range xAxisSelection, Range yAxisSelection) {
        return SelectionDescription.create(getIndexesForRectangle(xAxisSelection, yAxisSelection));
    }

    /**
     * Returns positions in the foreground data whose point falls in the half-open box [lower,
     * upper) on both axes. For example, with x range 0..10 a point at x=10 is excluded. When the
     * foreground is the selection, positions are converted to absolute indexes via the last VS
     * selection.
     */
    List<? extends Integer> getIndexesForRectangle(Range xAxisSelection, Range yAxisSelection) {
        double xStartX = xAxisSelection.getLowerBound();
        double xEndX = xAxisSelection.getUpperBound();
        double yStartX = yAxisSelection.getLowerBound();
        double yEndX = yAxisSelection.getUpperBound();

        List<Integer> fgIndexes = new ArrayList<>();

        // Starts at -1 so the first entry gets index 0. The counter is incremented before the null
        // check, so null points still take up a position and later indexes stay aligned with the
        // foreground data.
        int fgIndex = -1;
        for (Map.Entry<? extends Comparable<?>, ScatterPlotModel.PointData> entry : getModel().getForegroundData().getIDsToData()) {
            fgIndex++;
            ScatterPlotModel.PointData pointData = entry.getValue();

            if (pointData.isNull()) {
                continue;
            }

            Double xVal = pointData.getXValue();
            Double yVal = pointData.getYValue();

            if (xVal >= xStartX && xVal < xEndX && yVal >= yStartX && yVal < yEndX) {
                fgIndexes.add(fgIndex);
            }
        }

        // With the foreground set to the selection, fgIndexes are relative to that selection, and
        // convertToAbsoluteSubSelection maps them back into full-data indexes.
        return getWidgetSettings().isForegroundSetToSelection()
                ? Lists.newArrayList(SelectionDescription.convertToAbsoluteSubSelection(getLastVSSelection(), fgIndexes))
                : fgIndexes;
    }

    @Override
    protected boolean customize() {
        return customize(new ScatterPlotCustomizer());
    }

    @Override
    public void updateFromSettings() {
        // The superclass refresh runs first, then tooltip visibility, mouse-over highlighting and
        // the renderer settings.
        super.updateFromSettings();
        updateToolTip();
        updateHighlightPointsOnMouseOver();
        updateRendererFromSettings();
    }

    /**
     * Copies point-size and gradient settings into the renderer. When no point-size field is set,
     * a fixed size is applied instead.
     */
    private void updateRendererFromSettings() {
        ScatterPlotSettings settings = getWidgetSettings();

        ScatterDataPointRenderer renderer = getBrowseModeComponent().getRenderer();
        renderer.setWidgetInsets(getBrowseModeComponent().getInsets());

        // Point size
        renderer.setUseDynamicPointSize(settings.hasPointSizeField());

        if (settings.hasPointSizeField()) {
            Double sizeMin = settings.getPointSizeRangeMinimum();
            // With no minimum configured, a null range is passed to the renderer.
            Range sizeRange = sizeMin == null ? null : new Range(sizeMin, settings.getPointSizeRangeMaximum());
            renderer.setPointSizeRange(sizeRange);

            Double valueMin = settings.getPointSizeValueRangeMinimum();
            Range pointSizeValueRange = null;
            if (valueMin != null) {
                Double valueMax = settings.getPointSizeValueRangeMaximum();
                // A reversed user range means inverted sizing. For example, min 100 and max 10
                // sets inverted to true and stores the range [10, 100].
                renderer.setPointSizeInverted(valueMin > valueMax);

                pointSizeValueRange = new Range(Math.min(valueMin, valueMax), Math.max(valueMin, valueMax));
            } else {
                // Without a value range, the explicit inversion flag from the settings applies.
                renderer.setPointSizeInverted(settings.isPointSizeInverted());
            }
            renderer.setPointSizeValueRange(pointSizeValueRange);
            renderer.setPointSizeLogScale(settings.isPointSizeLogScale());

            // Clears the panel's fixed size, so no preset point-size menu item stays checked.
            getBrowseModeComponent().useDynamicPointSize();
        } else {
            getBrowseModeComponent().setPointSize(settings.getPointSize());
        }

        // Color gradient
        renderer.setUseGradientColoring(settings.hasGradientField());

        // The gradient value range is normalised to low..high like the size range, but no
        // inversion flag is derived from its order.
        if (settings.hasGradientField()) {
            renderer.setGradientFrom(settings.getGradientRangeFrom());
            renderer.setGradientTo(settings.getGradientRangeTo());

            Double valueMin = settings.getGradientValueRangeFrom();
            Range gradientValueRange = null;
            if (valueMin != null) {
                Double valueMax = settings.getGradientValueRangeTo();
                gradientValueRange = new Range(Math.min(valueMin, valueMax), Math.max(valueMin, valueMax));
            }
            renderer.setGradientValueRange(gradientValueRange);
            renderer.setGradientLogScale(settings.isGradientLogScale());
        }
    }

    @Override
    protected Range getDefaultDomainAxisRange() {
        // The default axis range is the model's data range on that axis, widened by ChartAxes
        // according to whether the axis uses a log scale.
        return ChartAxes.expandRange(getModel().getDomainRange(), getWidgetSettings().isXAxisLogScale());
    }

    @Override
    protected Range getDefaultRangeAxisRange() {
        return ChartAxes.expandRange(getModel().getRangeRange(), getWidgetSettings().isYAxisLogScale());
    }

    private void updateToolTip() {
        // tooltip will not be visible if we are in computing mode
        getBrowseModeComponent().setShowToolTip(getWidgetSettings().isShowToolTip() && !isComputingModel());
    }

    private void updateHighlightPointsOnMouseOver() {
        getBrowseModeComponent().setHighlightPointsOnMouseOver(getWidgetSettings().isHighlightPointsOnMouseOver());
    }

    /**
     * Tooltips are hidden before the busy notice is shown. notifyComputationFinished restores them
     * from the settings only after the superclass has finished.
     */
    @Override
    protected synchronized void notifyLongTimeComputation(String message, Color color) {
        getBrowseModeComponent().setShowToolTip(false);
        super.notifyLongTimeComputation(message, color);
    }

    @Override
    protected synchronized void notifyComputationFinished() {
        super.notifyComputationFinished();
        getBrowseModeComponent().setShowToolTip(getWidgetSettings().isShowToolTip());
    }

    @Override
    protected String getTitleSeparator() {
        return " / ";
    }

    @Override
    protected String getWidgetTypeDisplayName() {
        return NbBundle.getMessage(ScatterPlot.class, "LBL_factory");
    }

}
