/*
 * Holds the field that a widget's tooltip shows, or null when there is no tooltip. It converts
 * between this field and the forms-model Tooltip in both directions, resolving the field against a
 * schema.
 */
package com.im.ijc.widgets.abstractwidget;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.Tooltip;
import com.google.common.base.MoreObjects;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.commons.DFFieldsUtils;

public final class WidgetToolTip {

    /**
     * Null means no tooltip.
     */
    private final DFField field;

    public WidgetToolTip() {
        this(null);
    }

    public WidgetToolTip(DFField existingProjection) {
        this.field = existingProjection;
    }

    public WidgetToolTip(Tooltip tooltip, DFSchema schema) {
        if (tooltip != null) {
            // If the referenced field cannot be found in the schema, the Optional becomes null,
            // which leaves the tooltip empty.
            this.field = DFFieldsUtils.getDFField(tooltip.getField(), schema).orNull();
        } else {
            this.field = null;
        }
    }

    public DFField getField() {
        return field;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("field", getField()).toString();
    }

    /**
     * Returns null when no field is set. Otherwise it builds a new Tooltip that refers to the
     * field by its entity id and field id.
     */
    public Tooltip toFormsModel() {
        if (field == null) {
            return null;
        }
        Tooltip faTooltip = new Tooltip();
        faTooltip.setField(new FieldReference(field.getEntity().getId(), field.getId()));
        return faTooltip;
    }
}
