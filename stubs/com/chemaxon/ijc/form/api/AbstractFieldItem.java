/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.renderers.Renderer;

import java.util.ArrayList;
import java.util.List;

/** What a sheet row and a table or tree table column share: the field shown and its renderer. */
abstract class AbstractFieldItem {

    private FieldReference field;
    private Renderer renderer;

    AbstractFieldItem() {
    }

    AbstractFieldItem(FieldReference field, Renderer renderer) {
        this.field = field;
        this.renderer = renderer;
    }

    public FieldReference getField() {
        return field;
    }

    public void setField(FieldReference field) {
        this.field = field;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    /** The item bound to the field with the given id, or null. */
    static <T extends AbstractFieldItem> T find(List<T> items, String fieldId) {
        for (T item : items) {
            if (item.getField() != null && fieldId.equals(item.getField().getFieldId())) {
                return item;
            }
        }
        return null;
    }

    /** The items' fields, skipping unbound items. */
    static List<FieldReference> fields(List<? extends AbstractFieldItem> items) {
        List<FieldReference> fields = new ArrayList<>();
        for (AbstractFieldItem item : items) {
            if (item.getField() != null) {
                fields.add(item.getField());
            }
        }
        return fields;
    }
}
