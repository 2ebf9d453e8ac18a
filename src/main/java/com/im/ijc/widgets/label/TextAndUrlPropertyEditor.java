/*
 * Edits a label's stored link string. The text form is the string itself, and the custom editor is
 * a TextAndUrlCustomEditor attached back to this editor, so both work on the same value.
 */
package com.im.ijc.widgets.label;

import com.google.common.base.Strings;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

/**
 * Property editor for the label text. The value is the stored String, which may hold a WikiLink;
 * the custom editor edits its text and URL separately.
 */
public class TextAndUrlPropertyEditor extends PropertyEditorSupport {

    @Override
    public Component getCustomEditor() {
        // A new custom editor is built on each call and attached to this instance.
        TextAndUrlCustomEditor customEditor = new TextAndUrlCustomEditor();
        customEditor.attachEditor(this);
        return customEditor;
    }

    @Override
    public boolean supportsCustomEditor() {
        return true;
    }

    @Override
    public void setAsText(String text) throws java.lang.IllegalArgumentException {
        // No parsing happens here; the string is stored as given, link markup included.
        setValue(text);
    }

    @Override
    public String getAsText() {
        // A null value reads as an empty string, never null.
        return Strings.nullToEmpty((String) getValue());
    }

}
