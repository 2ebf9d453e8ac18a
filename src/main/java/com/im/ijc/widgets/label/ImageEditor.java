package com.im.ijc.widgets.label;

import com.google.common.base.Strings;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

/**
 * Property editor for WBLabelSettings.ImageWrapper values. Their text form is the image's resource
 * name.
 */
public class ImageEditor extends PropertyEditorSupport {

    @Override
    public Component getCustomEditor() {
        return new ImageCustomEditor(this);
    }

    @Override
    public boolean supportsCustomEditor() {
        return true;
    }

    @Override
    public void setAsText(String text) throws java.lang.IllegalArgumentException {
        setValue(WBLabelSettings.ImageWrapper.fromLocation(text));
    }

    @Override
    public String getAsText() {
        WBLabelSettings.ImageWrapper iw = (WBLabelSettings.ImageWrapper) getValue();
        // A null value and a null resource name both read as an empty string, never null.
        return iw != null ? Strings.nullToEmpty(iw.getResourceName()) : "";
    }

}
