/*
 * Registers the radar chart with the widget factory lookup through ServiceProvider, creating
 * RadarChart instances and RadarChartCustomizer panels. When the fields change, updateWidgetFields
 * lets the superclass handle the shared work and then remaps the legend field and each data field.
 * Data fields missing from the mapping are kept unchanged, mapped ones are rebuilt with their
 * origin and max value, and those whose mapping yields an absent Optional are left out.
 */
package com.im.ijc.widgets.chart.radar;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.RadarChartWidget;
import com.chemaxon.ijc.form.api.RadarChartWidget.DataField;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.im.commons.Pair;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.chart.AbstractChartFactory;
import com.im.ijc.widgets.chart.CustomizerPanel;

import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = IJCWidgetFactory.class)
public final class RadarChartFactory extends AbstractChartFactory<RadarChartSettings, RadarChartWidget> {

    public static final String FACTORY_ID = "radarChartFactory";

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(RadarChartFactory.class, "LBL_factory");
    }

    @Override
    public RadarChart restoreWidget(DesignerHandleDescriptor descriptor) {
        return new RadarChart(descriptor);
    }

    @Override
    protected CustomizerPanel<RadarChartSettings> createCustomizer() {
        return new RadarChartCustomizer();
    }

    @Override
    public void updateWidgetFields(RadarChartWidget widget, Map<? extends DFField, ? extends DFField> fieldsMapping) {
        // An empty mapping is rejected with IllegalArgumentException.
        Preconditions.checkArgument(fieldsMapping.size() >= 1, "Expected at least one field");

        super.updateWidgetFields(widget, fieldsMapping);

        // Legend
        Optional<Pair<FieldReference, String>> newLegendField = findNewField(fieldsMapping, widget.getLegendField());
        // findNewField returns null for a field missing from the mapping; in that case, and when
        // the Optional is absent, the legend field stays as it was.
        if (newLegendField != null && newLegendField.isPresent()) {
            widget.setLegendField(newLegendField.get().first);
        }

        // Data fields
        List<? extends DataField> oldDataFields = widget.getDataFields();
        // The old list is read before clearing, and the data fields are then added back in their
        // original order.
        widget.clearDataFields();

        for (DataField oldDataField : oldDataFields) {
            FieldReference oldField = oldDataField.getField();
            Optional<Pair<FieldReference, String>> newFieldOpt = findNewField(fieldsMapping, oldField);

            if (newFieldOpt == null) {
                // Not in the mapping: the data field stays as it was.
                widget.addDataField(oldDataField);
            } else if (newFieldOpt.isPresent()) {
                Pair<FieldReference, String> newFieldPair = newFieldOpt.get();
                FieldReference newField = newFieldPair.first;
                // The axis keeps its own display name when the reference is unchanged; otherwise
                // it takes the name that comes with the mapping.
                String fieldName = newField.equals(oldField) ? oldDataField.getName() : newFieldPair.second;
                // Origin and max value carry over to the remapped axis.
                DataField newDataField = new DataField(
                        fieldName,
                        newField,
                        oldDataField.getOriginValue(),
                        oldDataField.getMaxValue());
                widget.addDataField(newDataField);
            }
        }
    }
}
