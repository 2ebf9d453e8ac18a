/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;

/**
 * A panel showing a value through the {@link PropertyEditor} registered for its class: painted
 * when the editor is paintable, else as the editor's text in the panel's foreground colour.
 */
public class PropertyDisplayPanel<T> extends JPanel {

    private static final Logger LOG = Logger.getLogger(PropertyDisplayPanel.class.getName());

    private final Class<T> type;
    private T value;

    public PropertyDisplayPanel(Class<T> type) {
        this.type = type;
    }

    public void setValueToDisplay(T value) {
        this.value = value;
        repaint();
    }

    /** Opens the custom editor on the shown value; see {@link #openCustomEditor(Class, Object, String)}. */
    public Object openCustomEditor(String title) {
        return openCustomEditor(type, value, title);
    }

    /**
     * Shows the custom editor of the property editor registered for the class in a modal dialog
     * (through {@link DialogDisplayer}), started on {@code oldValue}.
     * @return the edited value on OK; {@code oldValue} on cancel, or when the class has no
     *      property editor with a custom editor
     */
    public static Object openCustomEditor(Class<?> cls, Object oldValue, String title) {
        PropertyEditor editor = findEditor(cls);
        if (editor == null || !editor.supportsCustomEditor()) {
            LOG.log(Level.INFO, "No custom property editor for {0}", cls);
            return oldValue;
        }
        editor.setValue(oldValue);
        Component custom = editor.getCustomEditor();
        DialogDescriptor dd = new DialogDescriptor(custom, title);
        if (!DialogDescriptor.OK_OPTION.equals(DialogDisplayer.getDefault().notify(dd))) {
            return oldValue;
        }
        return editor.getValue();
    }

    /** The registered editor; the class is initialized first, as its static block may register it. */
    private static PropertyEditor findEditor(Class<?> cls) {
        try {
            Class.forName(cls.getName(), true, cls.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            LOG.log(Level.FINE, "Cannot initialize " + cls, e);
        }
        return PropertyEditorManager.findEditor(cls);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (value == null) {
            return;
        }
        Insets in = getInsets();
        Rectangle r = new Rectangle(in.left + 2, in.top + 2,
                getWidth() - in.left - in.right - 4, getHeight() - in.top - in.bottom - 4);
        PropertyEditor editor = findEditor(type);
        g.setColor(getForeground());
        if (editor == null) {
            g.drawString(String.valueOf(value), r.x, r.y + g.getFontMetrics().getAscent());
            return;
        }
        editor.setValue(value);
        if (editor.isPaintable()) {
            editor.paintValue(g, r);
        } else {
            String text = editor.getAsText();
            g.drawString(text == null ? "" : text, r.x, r.y + g.getFontMetrics().getAscent());
        }
    }
}
