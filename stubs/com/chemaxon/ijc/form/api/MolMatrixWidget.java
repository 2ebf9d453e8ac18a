/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.renderers.Renderer;

import java.util.ArrayList;
import java.util.List;

/** A grid of structures: the structure field with its renderer, plus extra fields. */
public class MolMatrixWidget extends AbstractWidget {

    private FieldReference structureField;
    private Renderer renderer;
    private List<FieldReference> extraFields = new ArrayList<>();

    public FieldReference getStructureField() {
        return structureField;
    }

    public void setStructureField(FieldReference structureField) {
        this.structureField = structureField;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public List<FieldReference> getExtraFields() {
        return extraFields;
    }

    public void setExtraFields(List<FieldReference> extraFields) {
        this.extraFields = new ArrayList<>(extraFields);
    }

    @Override
    public Iterable<FieldReference> getFields() {
        List<FieldReference> fields = new ArrayList<>();
        if (structureField != null) {
            fields.add(structureField);
        }
        fields.addAll(extraFields);
        return fields;
    }
}
