/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api.renderers;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

/** A renderer as the forms model stores it: its kind and the field for conditional formatting. */
public class Renderer {

    private String rendererId;
    private FieldReference cfField;

    public Renderer() {
    }

    public Renderer(String rendererId) {
        this.rendererId = rendererId;
    }

    /** Which renderer of the host this is (see {@code RenderersRegistry}). */
    public String getRendererId() {
        return rendererId;
    }

    public void setRendererId(String rendererId) {
        this.rendererId = rendererId;
    }

    /** The field whose values drive conditional formatting; may be null. */
    public FieldReference getCfField() {
        return cfField;
    }

    public void setCfField(FieldReference cfField) {
        this.cfField = cfField;
    }
}
