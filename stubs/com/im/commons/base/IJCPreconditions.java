/* Stand-in for the host application's common library (not available): written from this project's callers. */
package com.im.commons.base;

public final class IJCPreconditions {

    private IJCPreconditions() {
    }

    /** Throws a NullPointerException with the message when the collection or one of its elements is null. */
    public static <T extends Iterable<?>> T checkNonNullValues(T values, String message) {
        if (values == null) {
            throw new NullPointerException(message);
        }
        for (Object o : values) {
            if (o == null) {
                throw new NullPointerException(message);
            }
        }
        return values;
    }
}
