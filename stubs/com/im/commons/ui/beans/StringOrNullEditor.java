/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui.beans;

import java.beans.FeatureDescriptor;
import java.beans.PropertyEditorSupport;

import org.openide.explorer.propertysheet.ExPropertyEditor;
import org.openide.explorer.propertysheet.PropertyEnv;

/**
 * Editor of a String property that may be null. While null, it shows the text of the property's
 * {@code "nullValue"} attribute (empty when unset); setting empty text, or that text, makes the
 * value null again.
 */
public class StringOrNullEditor extends PropertyEditorSupport implements ExPropertyEditor {

    private String nullText = "";

    @Override
    public void attachEnv(PropertyEnv env) {
        FeatureDescriptor fd = env.getFeatureDescriptor();
        Object nv = fd == null ? null : fd.getValue("nullValue");
        nullText = nv == null ? "" : nv.toString();
    }

    @Override
    public String getAsText() {
        Object v = getValue();
        return v == null ? nullText : v.toString();
    }

    @Override
    public void setAsText(String text) {
        setValue(text == null || text.isEmpty() || text.equals(nullText) ? null : text);
    }
}
