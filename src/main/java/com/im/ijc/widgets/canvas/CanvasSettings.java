/*
 * Editable settings bean over the forms-model CanvasWidget returned by getW, exposing the config,
 * eventHandler, script and title properties. Each setter returns early when the value is
 * unchanged, otherwise validates it, writes it to the model and fires a property change named by
 * the matching PROP_ constant. Config must parse as a JSON object, the event handler must resolve
 * through CanvasUtils, and script access is gated by canEditScript. setScriptContext must be
 * called before createScriptValidator, and toFormsModel stamps the first bound field onto the
 * model as its id field.
 */
package com.im.ijc.widgets.canvas;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.google.common.base.Preconditions;
import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.CannotEditScriptException;
import com.im.ijc.core.api.canvas.CanvasUtils;
import com.im.ijc.core.api.canvas.CanvasWidgetHandler;
import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.widgets.abstractwidget.ScriptValidator;
import com.im.ijc.widgets.abstractwidget.ScriptableSettings;
import com.im.ijc.widgets.canvas.groovy.ParsedCanvasScript;

import groovy.json.JsonException;
import groovy.json.JsonSlurper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CanvasSettings
extends ScriptableSettings<com.chemaxon.ijc.form.api.CanvasWidget> {

    private static final Logger LOG = Logger.getLogger(CanvasSettings.class.getName());

    /**
     * These names are used both as event names and as the descriptor names in
     * CanvasSettingsBeanInfo.
     */
    static final String PROP_CONFIG = "config";
    static final String PROP_EVENT_HANDLER = "eventHandler";
    static final String PROP_SCRIPT = "script";
    static final String PROP_TITLE = "title";

    /**
     * Null until setScriptContext is called; createScriptValidator fails without it.
     */
    private ScriptContext scriptContext;

    public CanvasSettings(DFSchema schema) {
        this(new com.chemaxon.ijc.form.api.CanvasWidget(), schema);
    }

    public CanvasSettings(com.chemaxon.ijc.form.api.CanvasWidget widget, DFSchema schema) {
        super(widget, schema);
    }

    /**
     * Returns with the widget's configuration formatted as a Map.
     * @return the resulting Map representing the configuration.
     */
    public Map<String, Object> getConfigAsMap() {
        // A null config, JSON that is not an object such as "[1,2]", and unparseable text all give
        // the immutable empty map.
        String config = getConfig();
        if(config == null){
            return Collections.EMPTY_MAP;
        }
        try {
            final Object json = new JsonSlurper().parseText(config);
            return (json instanceof Map) ? (Map<String, Object>) json : Collections.EMPTY_MAP;
        } catch (JsonException ex) {
            return Collections.EMPTY_MAP; //Hence the issue is already indicated when writing
        }
    }

    public String getConfig() {
        return getW().getConfig();
    }

    /**
     * The equality check runs first, so setting the stored value again, even null, does nothing.
     * Otherwise "[1]" parses to a list, hits the not-a-map throw and ends in the catch.
     */
    public void setConfig(String config) {
        final String old = getW().getConfig();
        if(Objects.equals(old, config)){
            return;
        }

        try {
            final Object json = new JsonSlurper().parseText(config);
            if(!(json instanceof Map)){
                throw new JsonException("Not a JSON map");
            }
        } catch(JsonException | IllegalArgumentException ex){
            final String msg = "Invalid JSON map format: ";
            // The problem is logged and shown to the user; the model keeps its old value and no
            // event fires.
            LOG.log(Level.INFO, msg, ex);
            Dialogs.showInfo(msg + config);
            return;
        }

        getW().setConfig(config);
        firePropertyChange(PROP_CONFIG, old, config);
    }

    /**
     * Skips the canEditScript check and maps null to "".
     */
    public String getEventHandlerContent() {
        final String eventHandler = getW().getEventHandler();
        return eventHandler == null ? "" : eventHandler;
    }

    public String getEventHandler() {
        // When editing is not allowed, the exception message is returned in place of the handler,
        // so the property shows why.
        if(!canEditScript()) {
            return new CannotEditScriptException().getMessage();
        }

        return getEventHandlerContent();
    }

    public void setEventHandler(String eventHandler) {
        if(!canEditScript()) {
            Dialogs.showError(new CannotEditScriptException().getMessage());
            return;
        }

        final String old = getW().getEventHandler();
        // A null argument throws NullPointerException here. Trimming before the comparison means "
        // Foo " counts as unchanged when "Foo" is stored.
        eventHandler = eventHandler.trim();
        if(Objects.equals(old, eventHandler)) {
            return;
        }

        CanvasWidgetHandler handler = CanvasUtils.findCanvasWidgetHandler(eventHandler);
        // An unresolvable class name leaves the stored value as it was and fires no event.
        if(handler == null) {
            Dialogs.showInfo("Widget event handler not found for class " + eventHandler);
            return;
        }

        getW().setEventHandler(eventHandler);
        firePropertyChange(PROP_EVENT_HANDLER, old, eventHandler);
    }

    String getScriptContent() {
        final String script = getW().getScript();
        return script == null ? "" : script;
    }

    public String getScript() {
        if(!canEditScript()) {
            return new CannotEditScriptException().getMessage();
        }

        return getScriptContent();
    }

    public void setScript(String script) {
        // The CanvasWidgetFactory default script is accepted even when editing is not allowed; any
        // other text is rejected with an error dialog. No script validation happens here.
        if(!canEditScript() && !CanvasWidgetFactory.getDefaultScript().equals(script)) {
            Dialogs.showError(new CannotEditScriptException().getMessage());
            return;
        }

        final String old = getW().getScript();
        if(Objects.equals(old, script)) {
            return;
        }

        getW().setScript(script);
        firePropertyChange(PROP_SCRIPT, old, script);
    }

    public String getTitle() {
        final String title = getW().getTitle();
        // The fallback applies only on read; setTitle compares against the raw model value, so
        // storing "Canvas" on an unset title fires with old value null.
        return title == null ? "Canvas" : title;
    }

    public void setTitle(String title) {
        final String old = getW().getTitle();
        if(Objects.equals(old, title)) {
            return;
        }

        getW().setTitle(title);
        firePropertyChange(PROP_TITLE, old, title);
    }

    public void setScriptContext(ScriptContext scriptContext) {
        this.scriptContext = scriptContext;
    }

    @Override
    public ScriptValidator createScriptValidator(String script) {
        // Throws NullPointerException with this message if setScriptContext was never called.
        Preconditions.checkNotNull(scriptContext, "scriptContext cannot be null");
        return new ParsedCanvasScript(script, "Canvas Script Validator", scriptContext);
    }

    @Override
    public com.chemaxon.ijc.form.api.CanvasWidget toFormsModel(List<? extends DFField> fields) {
        // The first field must be the root entity's id field; its entity id and field id become
        // the FieldReference. The same model object is modified and returned, not a copy.
        Preconditions.checkArgument(!fields.isEmpty(), "Bound fields must contain datatree root entity id field");
        final DFField idField = fields.get(0);
        final com.chemaxon.ijc.form.api.CanvasWidget canvas = getW();
        canvas.setIdField(new FieldReference(idField.getEntity().getId(), idField.getId()));
        return canvas;
    }
}
