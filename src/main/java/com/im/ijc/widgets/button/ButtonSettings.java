/*
 * Holds a button widget's caption, font and Groovy script on top of a forms-model ButtonWidget
 * that stores the values. Each setter writes through to that model and fires a property change
 * named by PROP_TEXT, PROP_FONT or PROP_SCRIPT, so listeners can update the Swing buttons. Script
 * reads and writes are gated by canEditScript(). Validation needs a ScriptContext passed to
 * setScriptContext before createScriptValidator is called.
 */
package com.im.ijc.widgets.button;

import com.chemaxon.ijc.form.api.Border;
import com.google.common.base.Preconditions;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.Fonts;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.CannotEditScriptException;
import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.widgets.abstractwidget.ScriptValidator;
import com.im.ijc.widgets.abstractwidget.ScriptableSettings;

import java.awt.Font;
import java.util.List;

public final class ButtonSettings extends ScriptableSettings<com.chemaxon.ijc.form.api.ButtonWidget> {

    static final String PROP_FONT = "font";
    static final String PROP_TEXT = "text";
    static final String PROP_SCRIPT = "script";
    //set up in ButtonWidget.initialize()
    private ScriptContext scriptContext;

    public ButtonSettings(DFSchema schema) {
        this(new com.chemaxon.ijc.form.api.ButtonWidget(), schema);
        setBorderType(Border.BorderType.EMPTY);
    }

    public ButtonSettings(com.chemaxon.ijc.form.api.ButtonWidget value, DFSchema schema) {
        super(value, schema);
    }

    /**
     * Raw script used for execution, ignoring edit permission; a null model script becomes an
     * empty string.
     */
    String getScriptContent() {
        return getW().getScript() == null ? "" : getW().getScript();
    }

    public String getScript() {
        // Without edit permission the exception's message text is returned in place of the script
        // content.
        if (!canEditScript()) {
            return new CannotEditScriptException().getMessage();
        }
        return getScriptContent();
    }

    public void setScript(String script) {
        // Assigning exactly the default script is allowed even without edit permission, which lets
        // the factory seed new buttons; any other value only shows an error dialog and leaves the
        // script unchanged.
        if (!canEditScript() && !ButtonWidgetFactory.getDefaultScript().equals(script)) {
            Dialogs.showError(new CannotEditScriptException().getMessage());
        } else {
            String old = getW().getScript();
            getW().setScript(script);
            firePropertyChange(PROP_SCRIPT, old, script);
        }
    }

    public void setFont(Font titleFont) {
        // The old value is read as an AWT font before the model changes, so both values in the
        // event are AWT fonts.
        Font old = getFont();
        getW().setFont(Fonts.toFormsModelFont(titleFont));
        firePropertyChange(PROP_FONT, old, titleFont);
    }

    public Font getFont() {
        return Fonts.toAwtFont(getW().getFont());
    }

    public void setText(String text) {
        String old = getText();
        getW().setText(text);
        firePropertyChange(PROP_TEXT, old, text);
    }

    public String getText() {
        return getW().getText() == null ? "" : getW().getText();
    }

    public void setScriptContext(ScriptContext scriptContext) {
        this.scriptContext = scriptContext;
    }

    @Override
    public ScriptValidator createScriptValidator(String script) {
        Preconditions.checkNotNull(scriptContext, "scriptContext cannot be null");
        return new ParsedButtonScript(script, "Button Script Validator", scriptContext, false);
    }

    @Override
    public com.chemaxon.ijc.form.api.ButtonWidget toFormsModel(List<? extends DFField> fields) {
        // The settings already wrap the forms model, so it is returned as is and the field list is
        // not used.
        return getW();
    }
}
