/* Stand-in for the host application's printing support (not available): written from this project's callers. */
package com.im.ijc.jrprinting;

import com.im.df.api.ddl.DFField;

/** Printing helpers. */
public final class JRPrintUtilities {

    private JRPrintUtilities() {
    }

    /** The class name of the field's values as a report field declares it. */
    public static String getFieldClassName(DFField field) {
        Class<?> c = field == null ? null : field.getFieldClass();
        return c == null ? Object.class.getName() : c.getName();
    }
}
