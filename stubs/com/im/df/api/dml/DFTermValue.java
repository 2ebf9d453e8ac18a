/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import com.im.df.api.chem.Structure;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

/** A value operand of a query expression. */
public final class DFTermValue implements DFTerm {

    private final Object value;

    public DFTermValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DFTermValue && Objects.deepEquals(value, ((DFTermValue) o).value);
    }

    @Override
    public int hashCode() {
        return value instanceof Object[] ? Arrays.deepHashCode((Object[]) value) : Objects.hashCode(value);
    }

    /** The value as the user would type it. */
    @Override
    public String toString() {
        if (value == null) {
            return "";
        } else if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        } else if (value instanceof Structure) {
            return ((Structure) value).getText();
        } else if (value instanceof Object[]) {
            return String.join(", ", Arrays.stream((Object[]) value).map(String::valueOf).toArray(String[]::new));
        }
        return value.toString();
    }
}
