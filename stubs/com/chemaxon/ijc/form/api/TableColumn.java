/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.renderers.Renderer;

/** One field of a multi-field widget with its renderer. */
public class TableColumn {

    private FieldReference field;
    private Renderer renderer;

    public TableColumn() {
    }

    public TableColumn(FieldReference field, Renderer renderer) {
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
}
