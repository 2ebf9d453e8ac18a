/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import java.util.Collections;

public abstract class AbstractSingleFieldWidget extends AbstractWidget {

    private FieldReference field;

    public FieldReference getField() {
        return field;
    }

    public void setField(FieldReference field) {
        this.field = field;
    }

    @Override
    public Iterable<FieldReference> getFields() {
        return field == null ? Collections.<FieldReference>emptyList() : Collections.singletonList(field);
    }
}
