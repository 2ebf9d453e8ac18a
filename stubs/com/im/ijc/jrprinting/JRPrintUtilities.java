/* Stand-in for the host application's printing support (not available): written from this project's callers. */
package com.im.ijc.jrprinting;

import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.commons.DFFieldsUtils;

/** Printing helpers. */
public final class JRPrintUtilities {

    private JRPrintUtilities() {
    }

    /**
     * The class name of the field's values as a report field declares it; the report holds a
     * text array as text, an item a line.
     */
    public static String getFieldClassName(DFField field) {
        Class<?> c = field == null ? null : field.getFieldClass();
        return c == null ? Object.class.getName() : c == String[].class ? String.class.getName() : c.getTypeName();
    }

    /** The value as the field's text (empty for null), for report expressions. */
    public static String getValueAsText(Object value, DFField field) {
        return DFFieldsUtils.getValueAsText(value, field);
    }
}
