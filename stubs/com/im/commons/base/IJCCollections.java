/* Stand-in for the host application's common library (not available): written from this project's callers. */
package com.im.commons.base;

import java.util.Collections;
import java.util.List;

public final class IJCCollections {

    private IJCCollections() {
    }

    /** An empty list for null, else a one-element list. */
    public static <T> List<T> listFromNullable(T value) {
        return value == null ? Collections.<T>emptyList() : Collections.singletonList(value);
    }
}
