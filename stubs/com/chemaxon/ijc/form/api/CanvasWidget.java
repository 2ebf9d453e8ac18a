/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;

import java.util.Collections;

/**
 * A canvas painted by a script: its title, script, configuration (JSON text), the class name of
 * its event handler and the id field of the entity it shows.
 */
public class CanvasWidget extends AbstractWidget {

    private String title;
    private String script;
    private String config;
    private String eventHandler;
    private FieldReference idField;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(String eventHandler) {
        this.eventHandler = eventHandler;
    }

    public FieldReference getIdField() {
        return idField;
    }

    public void setIdField(FieldReference idField) {
        this.idField = idField;
    }

    /** The id field, if set. */
    @Override
    public Iterable<FieldReference> getFields() {
        return idField == null ? Collections.<FieldReference>emptyList() : Collections.singletonList(idField);
    }
}
