/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFField;

/** The field operand of a query expression (always operand 0 of a field condition). */
public final class DFTermField implements DFTerm {

    private final DFField field;

    public DFTermField(DFField field) {
        this.field = field;
    }

    public DFField getField() {
        return field;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DFTermField && field.equals(((DFTermField) o).field);
    }

    @Override
    public int hashCode() {
        return field.hashCode();
    }

    @Override
    public String toString() {
        return field.getName();
    }
}
