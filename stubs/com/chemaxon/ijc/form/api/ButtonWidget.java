/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

/** A button: its text, font and the script it runs when pressed. */
public class ButtonWidget extends AbstractTextWidget {

    private String script;

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
