/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

import com.google.common.base.Function;

/** Helpers for items. */
public final class DFItems {

    private DFItems() {
    }

    public static final class Functions {

        private Functions() {
        }

        public static <T extends DFItem> Function<T, String> toNames() {
            return new Function<T, String>() {
                @Override
                public String apply(T item) {
                    return item.getName();
                }
            };
        }

        public static <T extends DFItem> Function<T, String> toIDs() {
            return new Function<T, String>() {
                @Override
                public String apply(T item) {
                    return item.getId();
                }
            };
        }
    }
}
