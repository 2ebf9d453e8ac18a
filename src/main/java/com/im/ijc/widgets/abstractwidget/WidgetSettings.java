/*
 * Turns the settings of a single-field widget back into its forms-model widget by pointing the
 * widget at a field chosen from a list.
 */
package com.im.ijc.widgets.abstractwidget;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.AbstractSingleFieldWidget;
import com.google.common.collect.Iterables;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;

import java.util.List;

/**
 * Settings of widgets with single field.
 */
public final class WidgetSettings extends CommonWidgetSettings<AbstractSingleFieldWidget> {

    public WidgetSettings(AbstractSingleFieldWidget widget) {
        super(widget);
    }

    public WidgetSettings(AbstractSingleFieldWidget widget, DFSchema schema) {
        super(widget, schema);
    }

    @Override
    public AbstractSingleFieldWidget toFormsModel(List<? extends DFField> fields) {
        // Only the first field is used. With an empty list, the widget keeps its current field,
        // and the same widget instance is returned in both cases.
        DFField dfField = Iterables.getFirst(fields, null);
        if (dfField != null) {
            getW().setField(new FieldReference(dfField.getEntity().getId(), dfField.getId()));
        }
        return getW();
    }
}
