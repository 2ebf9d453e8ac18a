/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import java.util.Collections;

/** What the button and the label share: a text and its font, and no bound field. */
abstract class AbstractTextWidget extends AbstractWidget {

    private String text;
    private Font font;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    /** Bound to no field. */
    @Override
    public Iterable<FieldReference> getFields() {
        return Collections.emptyList();
    }
}
