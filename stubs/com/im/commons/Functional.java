/* Stand-in for the host application's common library (not available): written from this project's callers. */
package com.im.commons;

import com.google.common.base.Function;

public final class Functional {

    private Functional() {
    }

    /**
     * A function that ignores its argument and always answers the given value. The argument type
     * is a wildcard, so callers cast it to the function type they need.
     */
    public static <B> Function<?, B> constant(final B value) {
        return new Function<Object, B>() {
            @Override
            public B apply(Object input) {
                return value;
            }
        };
    }
}
