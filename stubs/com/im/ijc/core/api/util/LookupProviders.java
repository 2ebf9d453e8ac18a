/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.util;

import org.openide.util.Lookup;

/** Finding facets of objects that may be {@link Lookup.Provider}s. */
public final class LookupProviders {

    private LookupProviders() {
    }

    /** The object itself when it is a T, else the T in its lookup when it is a provider, else null. */
    public static <T> T lookup(Object provider, Class<T> type) {
        if (type.isInstance(provider)) {
            return type.cast(provider);
        }
        return provider instanceof Lookup.Provider ? ((Lookup.Provider) provider).getLookup().lookup(type) : null;
    }
}
