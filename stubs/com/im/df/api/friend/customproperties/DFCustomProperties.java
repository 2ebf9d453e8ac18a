/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.friend.customproperties;

import com.google.common.base.Optional;
import com.im.df.api.ddl.DFItem;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Typed properties that the application keeps on a schema item while it runs (not stored). A
 * property is named by a {@link Key}, e.g.
 * {@code static final DFCustomProperties.Key<X> K = DFCustomProperties.Key.create("name", X.class)}.
 */
public final class DFCustomProperties {

    private static final Map<DFItem, DFCustomProperties> ALL = Collections.synchronizedMap(new WeakHashMap<DFItem, DFCustomProperties>());

    private final Map<Key<?>, Object> values = new ConcurrentHashMap<>();

    private DFCustomProperties() {
    }

    /** The properties of the item. */
    public static DFCustomProperties of(DFItem item) {
        synchronized (ALL) {
            DFCustomProperties p = ALL.get(item);
            if (p == null) {
                p = new DFCustomProperties();
                ALL.put(item, p);
            }
            return p;
        }
    }

    public <T> Optional<T> get(Key<T> key) {
        return Optional.fromNullable(key.type.cast(values.get(key)));
    }

    public void remove(Key<?> key) {
        values.remove(key);
    }

    /** The name and value class of a property; keys are equal by identity. */
    public static final class Key<T> {

        private final String name;
        private final Class<T> type;

        private Key(String name, Class<T> type) {
            this.name = name;
            this.type = type;
        }

        public static <T> Key<T> create(String name, Class<T> type) {
            return new Key<>(name, type);
        }

        @Override
        public String toString() {
            return "Key[" + name + "]";
        }
    }
}
