/*
 * Supplies scatter plot widgets to the widget framework: it is registered as an IJCWidgetFactory
 * service, restores a ScatterPlot from a designer descriptor and creates the ScatterPlotCustomizer
 * that edits ScatterPlotSettings. When the fields behind a widget are remapped, updateWidgetFields
 * lets the parent factory apply the mapping first. It then rewrites each field reference the
 * widget holds, one role at a time, using the replacement that findNewField returns for that role.
 */
package com.im.ijc.widgets.chart.scatter;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.ScatterPlotWidget;
import com.chemaxon.ijc.form.api.Tooltip;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.im.commons.Pair;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.chart.AbstractChartFactory;
import com.im.ijc.widgets.chart.CustomizerPanel;

import java.util.Map;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = IJCWidgetFactory.class)
public final class ScatterPlotFactory extends AbstractChartFactory<ScatterPlotSettings, ScatterPlotWidget> {

    /**
     * Returned by getFactoryId, and public so it can be read without a factory instance.
     */
    public static final String FACTORY_ID = "scatterPlotFactory";

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(ScatterPlotFactory.class, "LBL_factory");
    }

    @Override
    public ScatterPlot restoreWidget(final DesignerHandleDescriptor descriptor) {
        return new ScatterPlot(descriptor);
    }

    @Override
    protected CustomizerPanel<ScatterPlotSettings> createCustomizer() {
        return new ScatterPlotCustomizer();
    }

    /**
     * Roles are handled differently when findNewField returns an absent Optional: the X and Y
     * fields stay unchanged, the category, point size and gradient fields are cleared, and the
     * tooltip is removed. A null Optional leaves that role untouched in every case.
     */
    @Override
    public void updateWidgetFields(final ScatterPlotWidget widget,
            final Map<? extends DFField, ? extends DFField> fieldsMapping) {
        // Any single field may be replaced, so only an empty mapping is rejected with
        // IllegalArgumentException before the widget is touched.
        Preconditions.checkArgument(!fieldsMapping.isEmpty(), "Expected at least one field");

        // Runs before the role updates below, so the parent's handling of the mapping is applied
        // first.
        super.updateWidgetFields(widget, fieldsMapping);

        final FieldReference oldXAxisField = widget.getXAxisField();
        final Optional<Pair<FieldReference, String>> newXAxisFieldOpt = findNewField(fieldsMapping,
                oldXAxisField);
        if ((newXAxisFieldOpt != null) && newXAxisFieldOpt.isPresent()) {
            final Pair<FieldReference, String> newXAxisFieldPair = newXAxisFieldOpt.get();
            final FieldReference newXAxisField = newXAxisFieldPair.first;
            // Field and label are set only when the reference actually changes, so an existing
            // axis label survives when the mapping resolves to the same field; a new field takes
            // its label from the pair's second element.
            if (!newXAxisField.equals(oldXAxisField)) {
                widget.setXAxisField(newXAxisField);
                widget.setXAxisLabel(newXAxisFieldPair.second);
            }
        }

        final FieldReference oldYAxisField = widget.getYAxisField();
        final Optional<Pair<FieldReference, String>> newYAxisFieldOpt = findNewField(fieldsMapping,
                oldYAxisField);
        if ((newYAxisFieldOpt != null) && newYAxisFieldOpt.isPresent()) {
            final Pair<FieldReference, String> newYAxisFieldPair = newYAxisFieldOpt.get();
            final FieldReference newYAxisField = newYAxisFieldPair.first;
            if (!newYAxisField.equals(oldYAxisField)) {
                widget.setYAxisField(newYAxisField);
                widget.setYAxisLabel(newYAxisFieldPair.second);
            }
        }

        final FieldReference oldCategoryField = widget.getCategoryField();
        final Optional<Pair<FieldReference, String>> newCategoryFieldOpt = findNewField(fieldsMapping,
                oldCategoryField);
        // Unlike the axes, an absent replacement here sets the category to null, while a present
        // one replaces it with the pair's first element.
        if (newCategoryFieldOpt != null) {
            widget.setCategoryField(newCategoryFieldOpt.isPresent()
                    ? newCategoryFieldOpt.get().first : null);
        }

        final FieldReference oldPointSizeField = widget.getPointSizeField();
        final Optional<Pair<FieldReference, String>> newPointSizeFieldOpt = findNewField(fieldsMapping,
                oldPointSizeField);
        if (newPointSizeFieldOpt != null) {
            widget.setPointSizeField(newPointSizeFieldOpt.isPresent()
                    ? newPointSizeFieldOpt.get().first : null);
        }

        final FieldReference oldGradientField = widget.getGradientField();
        final Optional<Pair<FieldReference, String>> newGradientFieldOpt = findNewField(fieldsMapping,
                oldGradientField);
        if (newGradientFieldOpt != null) {
            widget.setGradientField(newGradientFieldOpt.isPresent()
                    ? newGradientFieldOpt.get().first : null);
        }

        final Tooltip tooltip = widget.getTooltip();
        // Only a tooltip bound to a field is remapped; a missing tooltip, or one whose field is
        // null, is skipped.
        if (tooltip != null) {
            final FieldReference oldTooltipField = tooltip.getField();
            if (oldTooltipField != null) {
                final Optional<Pair<FieldReference, String>> newTooltipFieldOpt
                        = findNewField(fieldsMapping, oldTooltipField);
                if (newTooltipFieldOpt != null) {
                    if (newTooltipFieldOpt.isPresent()) {
                        tooltip.setField(newTooltipFieldOpt.get().first);
                    } else {
                        // An absent replacement drops the whole tooltip instead of keeping the old
                        // field reference.
                        widget.setTooltip(null);
                    }
                }
            }
        }
    }

}
