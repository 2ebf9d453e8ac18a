/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import java.util.Collections;

/** A button: its text, font and the script it runs when pressed. */
public class ButtonWidget extends AbstractWidget {

    private String text;
    private Font font;
    private String script;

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

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    /** A button is bound to no field. */
    @Override
    public Iterable<FieldReference> getFields() {
        return Collections.emptyList();
    }
}
