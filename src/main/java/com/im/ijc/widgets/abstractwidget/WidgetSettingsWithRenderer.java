/*
 * Holds the settings of a single-field widget together with a renderer of generic type. When
 * converted back to the forms model, it writes both the chosen field and the renderer onto the
 * wrapped widget.
 */
package com.im.ijc.widgets.abstractwidget;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.AbstractSingleFieldWidgetWithRenderer;
import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.google.common.collect.Iterables;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.renderers.RenderersRegistry;

import java.util.List;

/**
 * All widgets that could have renderer.
 *
 * @param <R> renderer type
 */
public final class WidgetSettingsWithRenderer<R> extends CommonWidgetSettings<AbstractSingleFieldWidgetWithRenderer> {

    /**
     * Null means no renderer is chosen.
     */
    private R renderer;

    public WidgetSettingsWithRenderer(AbstractSingleFieldWidgetWithRenderer widget) {
        super(widget);
    }

    public WidgetSettingsWithRenderer(AbstractSingleFieldWidgetWithRenderer widget,
            DFSchema schema) {
        super(widget, schema);
    }

    public R getRenderer() {
        return renderer;
    }

    public void setRenderer(R renderer) {
        this.renderer = renderer;
    }

    @Override
    public AbstractSingleFieldWidgetWithRenderer toFormsModel(List<? extends DFField> fields) {
        AbstractSingleFieldWidgetWithRenderer widget = getW();
        // As in the plain settings, an empty field list leaves the widget's current field
        // unchanged.
        DFField dfField = Iterables.getFirst(fields, null);
        if (dfField != null) {
            widget.setField(new FieldReference(dfField.getEntity().getId(), dfField.getId()));
        }
        // Unlike the field, the renderer is always written back. A null renderer therefore clears
        // any renderer already set on the widget, while a non-null one is mapped to its
        // forms-model counterpart through the registry.
        Renderer fmRenderer = null;
        if (renderer != null) {
            fmRenderer = RenderersRegistry.getFormsModelRenderer(renderer);
        }
        widget.setRenderer(fmRenderer);
        return widget;
    }
}
