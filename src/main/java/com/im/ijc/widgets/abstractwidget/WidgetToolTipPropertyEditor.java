/*
 * Property editor for WidgetToolTip values. It shows the field name as text, and editing happens
 * only through a custom editor panel that is cached per value.
 */
package com.im.ijc.widgets.abstractwidget;

import com.im.df.api.ddl.DFField;
import com.im.ijc.widgets.common.JComboBoxes;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

public class WidgetToolTipPropertyEditor extends PropertyEditorSupport {

    private WidgetToolTipCustomEditor customEditor;

    /**
     * Typed text is ignored, so the value can only be changed through the custom editor.
     */
    @Override
    public void setAsText(String string) {
    }

    @Override
    public String getAsText() {
        WidgetToolTip toolTip = (WidgetToolTip) getValue();
        DFField field = toolTip == null ? null : toolTip.getField();
        // Shows the NONE_STRING placeholder both when there is no tooltip and when the tooltip has
        // no field.
        return field == null ? JComboBoxes.NONE_STRING : field.getName();
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        // Discarding the cached panel means the next getCustomEditor call builds a new one that
        // reads this value.
        customEditor = null;
    }

    @Override
    public Component getCustomEditor() {
        // Created on demand and reused until the value changes. The panel reads the current value only when it is constructed.
        if (customEditor == null) {
            customEditor = new WidgetToolTipCustomEditor(this);
        }
        return customEditor;
    }

    @Override
    public boolean supportsCustomEditor() {
        return true;
    }
}
