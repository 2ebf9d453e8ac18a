/*
 * A property editor whose value is a WBLabelSettings.ImageWrapper, handled as text through the
 * wrapper's location. Each call to getCustomEditor returns a new ImageCustomEditor bound to this
 * editor.
 */
package com.im.ijc.widgets.label;

import com.google.common.base.Strings;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

import org.openide.util.Exceptions;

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
        WBLabelSettings.ImageWrapper iw = WBLabelSettings.ImageWrapper.fromLocation(text);
        // A location whose image cannot be read is refused with the read error.
        if (iw.getResourceName() != null && iw.getImage() == null) {
            String error = WBLabelSettings.ImageWrapper.getImageReadError();
            // The attached localized message is the text ImageCustomEditor shows in its error
            // area.
            throw Exceptions.attachLocalizedMessage(new IllegalArgumentException(error), error);
        }
        setValue(iw);
    }

    @Override
    public String getAsText() {
        WBLabelSettings.ImageWrapper iw = (WBLabelSettings.ImageWrapper) getValue();
        // Returns an empty string both when no value is set and when the wrapper has no resource
        // name.
        return iw != null ? Strings.nullToEmpty(iw.getResourceName()) : "";
    }

}
