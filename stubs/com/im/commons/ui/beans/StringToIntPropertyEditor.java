/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui.beans;

import java.beans.PropertyEditorSupport;

/**
 * Editor of an int property offered as a choice of labels: {@code labels[i]} stands for
 * {@code values[i]}.
 */
public class StringToIntPropertyEditor extends PropertyEditorSupport {

    private final String[] labels;
    private final int[] values;

    public StringToIntPropertyEditor(String[] labels, int[] values) {
        if (labels.length != values.length) {
            throw new IllegalArgumentException("labels and values differ in length");
        }
        this.labels = labels.clone();
        this.values = values.clone();
    }

    @Override
    public String[] getTags() {
        return labels.clone();
    }

    /** The label of the value; a value without label shows as its number. */
    @Override
    public String getAsText() {
        Object v = getValue();
        if (!(v instanceof Integer)) {
            return v == null ? "" : v.toString();
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] == (Integer) v) {
                return labels[i];
            }
        }
        return v.toString();
    }

    /** Takes a label, or a number. */
    @Override
    public void setAsText(String text) {
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(text)) {
                setValue(values[i]);
                return;
            }
        }
        try {
            setValue(Integer.valueOf(text.trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unknown value: " + text, e);
        }
    }

    @Override
    public String getJavaInitializationString() {
        return String.valueOf(getValue());
    }
}
