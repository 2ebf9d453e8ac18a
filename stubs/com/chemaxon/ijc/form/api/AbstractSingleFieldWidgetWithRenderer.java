/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.form.api.renderers.Renderer;

public abstract class AbstractSingleFieldWidgetWithRenderer extends AbstractSingleFieldWidget {

    private Renderer renderer;

    /** May be null (the default renderer of the field). */
    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }
}
