/*
 * Plugs histogram charts into the widget framework. It is registered through the NetBeans lookup,
 * restores Histogram widgets from designer descriptors and creates the HistogramCustomizer for
 * editing their settings. When schema fields are remapped, it re-points the widget's fields: the
 * base chart factory updates the shared fields first. The bound field and the category field are
 * then each resolved separately through findNewField.
 */
package com.im.ijc.widgets.chart.histogram;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.HistogramWidget;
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
public final class HistogramFactory extends AbstractChartFactory<HistogramSettings, HistogramWidget> {

    public static final String FACTORY_ID = "histogramFactory";

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(HistogramFactory.class, "LBL_factory");
    }

    @Override
    public Histogram restoreWidget(DesignerHandleDescriptor descriptor) {
        return new Histogram(descriptor);
    }

    @Override
    protected CustomizerPanel<HistogramSettings> createCustomizer() {
        return new HistogramCustomizer();
    }

    @Override
    public void updateWidgetFields(final HistogramWidget widget, final Map<? extends DFField, ? extends DFField> fieldsMapping) {
        // An empty mapping is rejected with IllegalArgumentException before any widget state is
        // touched.
        Preconditions.checkArgument(fieldsMapping.size() >= 1, "Expected at least one field");

        super.updateWidgetFields(widget, fieldsMapping);

        final FieldReference oldBoundField = widget.getBoundField();
        final Optional<Pair<FieldReference, String>> newBoundFieldOpt = findNewField(fieldsMapping, oldBoundField);
        // A null or absent result leaves the bound field as it is. The x-axis label is replaced
        // only when the field actually changes, and it takes the name carried as the pair's second
        // element.
        if (newBoundFieldOpt != null && newBoundFieldOpt.isPresent()) {
            final Pair<FieldReference, String> newBoundFieldPair = newBoundFieldOpt.get();
            final FieldReference newBoundField = newBoundFieldPair.first;
            if (!newBoundField.equals(oldBoundField)) {
                widget.setBoundField(newBoundField);
                widget.setXAxisLabel(newBoundFieldPair.second);
            }
        }

        final FieldReference oldCategoryField = widget.getCategoryField();
        final Optional<Pair<FieldReference, String>> newCategoryField = findNewField(fieldsMapping, oldCategoryField);
        // Unlike the bound field, an absent result clears the category field, while null leaves it
        // unchanged.
        if (newCategoryField != null) {
            widget.setCategoryField(newCategoryField.isPresent() ? newCategoryField.get().first : null);
        }
    }
}
