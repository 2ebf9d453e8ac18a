/*
 * Wraps the registered editor of a value type so that null gets its own text. Non-null values are
 * pushed into the delegate, and text, painting and the custom editor are served by it; changes
 * made inside the delegate come back through its property change listener. The updatingDelegate
 * flag breaks the loop between the two directions.
 */
package com.im.ijc.widgets.table.settings;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.beans.PropertyEditorSupport;

import org.openide.explorer.propertysheet.ExPropertyEditor;
import org.openide.explorer.propertysheet.PropertyEnv;

/**
 * Property editor that hands a non-null value to the standard editor of its type, and shows the
 * given text for null. Typing that text (or nothing) sets the value back to null, e.g. a color
 * that is "Default" or "Inherited from table".
 */
public class NullDelegatePropertyEditor extends PropertyEditorSupport implements ExPropertyEditor {

    private final PropertyEditor delegate;
    private final String nullText;
    /** Set while this editor pushes its value into the delegate, so the delegate's event is not copied back. */
    private boolean updatingDelegate;

    protected NullDelegatePropertyEditor(Class<?> valueType, String nullText) {
        // Without a registered editor (e.g. the AWT-based one of a headless JVM) the value only
        // shows as its toString.
        PropertyEditor found = PropertyEditorManager.findEditor(valueType);
        this.delegate = found != null ? found : new PropertyEditorSupport();
        this.nullText = nullText;
        // Values set through the delegate's custom editor become this editor's value.
        delegate.addPropertyChangeListener(evt -> {
            if (!updatingDelegate) {
                // super.setValue bypasses this class's setValue, so the value is not pushed back
                // into the delegate.
                super.setValue(delegate.getValue());
            }
        });
    }

    @Override
    public void setValue(Object value) {
        if (value != null) {
            updatingDelegate = true;
            try {
                delegate.setValue(value);
            } finally {
                updatingDelegate = false;
            }
        }
        // Null is not passed on, so the delegate keeps its last value; getAsText and paintValue
        // check for null first so that stale value is never shown.
        super.setValue(value);
    }

    @Override
    public String getAsText() {
        return getValue() == null ? nullText : delegate.getAsText();
    }

    @Override
    public void setAsText(String text) {
        if (text == null || text.trim().isEmpty() || text.equals(nullText)) {
            setValue(null);
        } else {
            // No setValue call here: the delegate's change event reaches the listener from the
            // constructor, which copies the parsed value into this editor.
            delegate.setAsText(text);
        }
    }

    @Override
    public String getJavaInitializationString() {
        return getValue() == null ? "null" : delegate.getJavaInitializationString(); // NOI18N
    }

    @Override
    public boolean isPaintable() {
        return delegate.isPaintable();
    }

    @Override
    public void paintValue(Graphics g, Rectangle box) {
        if (getValue() == null) {
            // The baseline centres the text vertically: a box at y 0 that is 20 high with ascent
            // 12 gives y 15.
            g.drawString(nullText, box.x, box.y + (box.height + g.getFontMetrics().getAscent()) / 2 - 1);
        } else {
            delegate.paintValue(g, box);
        }
    }

    @Override
    public boolean supportsCustomEditor() {
        return delegate.supportsCustomEditor();
    }

    @Override
    public Component getCustomEditor() {
        return delegate.getCustomEditor();
    }

    @Override
    public void attachEnv(PropertyEnv env) {
        // A delegate that is not an ExPropertyEditor gets no environment; it is dropped.
        if (delegate instanceof ExPropertyEditor) {
            ((ExPropertyEditor) delegate).attachEnv(env);
        }
    }
}
