/*
 * Edits a script property as text and refuses a new value whose compile check fails, either by
 * throwing from setAsText or by vetoing the custom editor's OK. attachEnv must run first: it finds
 * the ScriptableSettings that checkScript and getCustomEditor consult for edit rights and
 * validation. Without settings, every text is accepted and the custom editor stays editable.
 */
package com.im.ijc.widgets.button;

import com.google.common.util.concurrent.Futures;
import com.im.commons.ui.beans.MultiBeanNode;
import com.im.ijc.widgets.abstractwidget.ScriptValidator;
import com.im.ijc.widgets.abstractwidget.ScriptableSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyEditorSupport;
import java.beans.PropertyVetoException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.openide.explorer.propertysheet.ExPropertyEditor;
import org.openide.explorer.propertysheet.PropertyEnv;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Property editor of the Groovy script of buttons and canvases. A new script is accepted only
 * when the validator of the settings finds it compiles; otherwise the compile message is shown
 * and the old script stays. Without the right to edit scripts the custom editor is read-only.
 */
public class GroovyScriptEditor extends PropertyEditorSupport implements ExPropertyEditor {

    /**
     * Kept from attachEnv so the custom editor can ask the property sheet for validation and
     * register its veto listener.
     */
    private PropertyEnv env;
    /**
     * The first ScriptableSettings found among the edited beans. It stays null when none of them
     * provides one, and then checkScript accepts everything.
     */
    private ScriptableSettings<?> settings;

    @Override
    public void attachEnv(PropertyEnv env) {
        this.env = env;
        this.settings = null;
        // With several beans selected, only the first that yields settings decides edit rights and
        // validation.
        for (Object bean : env.getBeans()) {
            settings = findSettings(bean);
            if (settings != null) {
                break;
            }
        }
    }

    /**
     * Searches in order: the bean itself, then the beans wrapped by a MultiBeanNode, then the
     * bean's Lookup. Returns the first match, or null.
     */
    private static ScriptableSettings<?> findSettings(Object bean) {
        if (bean instanceof ScriptableSettings) {
            return (ScriptableSettings<?>) bean;
        }
        if (bean instanceof MultiBeanNode) {
            for (Object b : ((MultiBeanNode<?>) bean).getBeans()) {
                if (b instanceof ScriptableSettings) {
                    return (ScriptableSettings<?>) b;
                }
            }
        }
        // This is reached only when the earlier checks found nothing, including a MultiBeanNode
        // whose wrapped beans hold no settings.
        if (bean instanceof Lookup.Provider) {
            return ((Lookup.Provider) bean).getLookup().lookup(ScriptableSettings.class);
        }
        return null;
    }

    @Override
    public String getAsText() {
        // A null value shows as an empty string, so the text area never receives null.
        Object value = getValue();
        return value == null ? "" : value.toString();
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // The value is left unchanged on error. The localized message attached to the exception is
        // what the property sheet shows the user.
        String error = checkScript(text);
        if (error != null) {
            IllegalArgumentException iae = new IllegalArgumentException(error);
            Exceptions.attachLocalizedMessage(iae, error);
            throw iae;
        }
        // This is reached only when checkScript returned null, so an invalid script is never
        // stored.
        setValue(text);
    }

    /**
     * @return null when the script may be stored, else the message why not
     */
    String checkScript(String text) {
        // Without edit rights the settings refuse the text themselves; it is not validated.
        if (settings == null || !settings.canEditScript()) {
            return null;
        }
        // The validator compiles the given text rather than the stored script.
        ScriptValidator validator = settings.createScriptValidator(text);
        // This blocks the caller until validation completes. getUnchecked rethrows a failure of
        // the validation task as an unchecked exception.
        if (Futures.getUnchecked(validator.isValid())) {
            return null;
        }
        // The compiler message, or an empty string when there is none, is inserted into the bundle
        // text.
        return NbBundle.getMessage(GroovyScriptEditor.class, "MSG_InvalidScript", validator.getError().or(""));
    }

    @Override
    public boolean supportsCustomEditor() {
        return true;
    }

    @Override
    public Component getCustomEditor() {
        final JTextArea area = new JTextArea(getAsText(), 25, 80);
        // Keeps the current font size but switches to a monospaced family, so indentation lines up
        // with the 4-column tabs.
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, area.getFont().getSize()));
        area.setTabSize(4);
        area.setCaretPosition(0);
        // Matches checkScript: with no settings the area stays editable, because no right can be
        // checked.
        boolean editable = settings == null || settings.canEditScript();
        area.setEditable(editable);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(area), BorderLayout.CENTER);
        if (env != null && editable) {
            // The sheet asks to validate when OK is pressed; a veto keeps the dialog open.
            env.setState(PropertyEnv.STATE_NEEDS_VALIDATION);
            // The listener is added each time a custom editor is built. It reads this area's text,
            // not the stored value.
            env.addVetoableChangeListener((PropertyChangeEvent evt) -> {
                // Only the transition to the valid state is checked; other vetoable changes pass
                // through untouched.
                if (PropertyEnv.PROP_STATE.equals(evt.getPropertyName()) && PropertyEnv.STATE_VALID.equals(evt.getNewValue())) {
                    String error = checkScript(area.getText());
                    if (error != null) {
                        PropertyVetoException pve = new PropertyVetoException(error, evt);
                        Exceptions.attachLocalizedMessage(pve, error);
                        throw pve;
                    }
                    // The value is stored only after the check passes, so a vetoed OK leaves the
                    // old script in place.
                    setValue(area.getText());
                }
            });
        }
        return panel;
    }
}
