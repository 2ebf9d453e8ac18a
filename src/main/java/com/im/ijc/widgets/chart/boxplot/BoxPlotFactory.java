/*
 * Box plot widget factory, registered through the NetBeans lookup ServiceProvider annotation under
 * the id boxPlotFactory. It supplies a localized display name, rebuilds a BoxPlot from a designer
 * descriptor, and creates the BoxPlotCustomizer that edits BoxPlotSettings. It also rewrites the
 * value and category field references of a BoxPlotWidget when fields are remapped.
 */
package com.im.ijc.widgets.chart.boxplot;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.BoxPlotWidget;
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

/**
 * Factory for all instances of {@link BoxPlot}.
 */
@ServiceProvider(service = IJCWidgetFactory.class)
public final class BoxPlotFactory extends AbstractChartFactory<BoxPlotSettings, BoxPlotWidget> {

    /**
     * Returned by getFactoryId as this factory's identifier.
     */
    public static final String FACTORY_ID = "boxPlotFactory";

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public String getDisplayName() {
        // Display name read from the LBL_factory key of this package's bundle.
        return NbBundle.getMessage(BoxPlotFactory.class, "LBL_factory");
    }

    @Override
    public BoxPlot restoreWidget(DesignerHandleDescriptor descriptor) {
        return new BoxPlot(descriptor);
    }

    @Override
    protected CustomizerPanel<BoxPlotSettings> createCustomizer() {
        return new BoxPlotCustomizer();
    }

    @Override
    public void updateWidgetFields(BoxPlotWidget widget, Map<? extends DFField, ? extends DFField> fieldsMapping) {
        // A mapping may replace a single field; fields without a match are kept. Only an empty
        // mapping is rejected with IllegalArgumentException before anything is changed.
        Preconditions.checkArgument(!fieldsMapping.isEmpty(), "Expected at least one field");
        // The base class remaps first. The value field is handled next, then the category field.
        super.updateWidgetFields(widget, fieldsMapping);
        // Updates the valueField
        FieldReference oldValueField = widget.getValueField();
        Optional<Pair<FieldReference, String>> newValueFieldOpt = findNewField(fieldsMapping, oldValueField);
        // A null or absent result from findNewField means no replacement was found, so the field
        // and its axis label stay as they were.
        if (newValueFieldOpt != null && newValueFieldOpt.isPresent()) {
            Pair<FieldReference, String> newValueFieldPair = newValueFieldOpt.get();
            FieldReference newValueField = newValueFieldPair.first;
            // Reference and label are replaced together and only on a real change. The label comes
            // from the pair's second element, so a custom axis label survives a mapping that
            // yields the same field.
            if (!newValueField.equals(oldValueField)) {
                widget.setValueField(newValueField);
                widget.setValueAxisLabel(newValueFieldPair.second);
            }
        }
        // Updates the categoryField
        FieldReference oldCategoryField = widget.getCategoryField();
        Optional<Pair<FieldReference, String>> newCategoryFieldOpt = findNewField(fieldsMapping, oldCategoryField);
        // The category field follows the same rules, updating the category axis label alongside
        // it.
        if (newCategoryFieldOpt != null && newCategoryFieldOpt.isPresent()) {
            Pair<FieldReference, String> newCategoryFieldPair = newCategoryFieldOpt.get();
            FieldReference newCategoryField = newCategoryFieldPair.first;
            if (!newCategoryField.equals(oldCategoryField)) {
                widget.setCategoryField(newCategoryField);
                widget.setCategoryAxisLabel(newCategoryFieldPair.second);
            }
        }
    }

}
