/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/** Helpers for items. */
public final class DFItems {

    private DFItems() {
    }

    /** A copy sorted by name, ignoring case. */
    public static <T extends DFItem> List<T> alphabeticallySortedCopy(Collection<? extends T> items) {
        List<T> result = new ArrayList<>(items);
        result.sort(new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                return String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
            }
        });
        return result;
    }

    public static final class Predicates {

        private Predicates() {
        }

        /** True for items still in the schema (see DFItem.isValid). */
        public static Predicate<DFItem> isValid() {
            return new Predicate<DFItem>() {
                @Override
                public boolean apply(DFItem item) {
                    return item != null && item.isValid();
                }
            };
        }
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
