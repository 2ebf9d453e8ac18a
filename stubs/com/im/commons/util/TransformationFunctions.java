/* Stand-in for the host application's common library (not available): written from this project's callers. */
package com.im.commons.util;

import com.google.common.base.Function;
import com.im.commons.Pair;

import java.util.Map;

public final class TransformationFunctions {

    private TransformationFunctions() {
    }

    /** Turns a map entry into a pair (key, value). */
    public static <K, V> Function<Map.Entry<K, V>, Pair<K, V>> entryToPair() {
        return new Function<Map.Entry<K, V>, Pair<K, V>>() {
            @Override
            public Pair<K, V> apply(Map.Entry<K, V> input) {
                return Pair.of(input.getKey(), input.getValue());
            }
        };
    }
}
