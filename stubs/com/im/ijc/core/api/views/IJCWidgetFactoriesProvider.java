/* Stand-in for the host application's widget API (not available): written from this project's callers. */
package com.im.ijc.core.api.views;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.Lookup;

/** Finds the {@link IJCWidgetFactory} services of the default Lookup. */
public final class IJCWidgetFactoriesProvider implements IJCWidgetFactory.Provider {

    private static final IJCWidgetFactoriesProvider DEFAULT = new IJCWidgetFactoriesProvider();

    private IJCWidgetFactoriesProvider() {
    }

    public static IJCWidgetFactoriesProvider getDefault() {
        return DEFAULT;
    }

    @Override
    public IJCWidgetFactory<?> findFactoryById(String factoryId) {
        for (IJCWidgetFactory<?> f : getFactories()) {
            if (factoryId.equals(f.getFactoryId())) {
                return f;
            }
        }
        return null;
    }

    /** All registered factories. */
    public List<IJCWidgetFactory<?>> getFactories() {
        List<IJCWidgetFactory<?>> factories = new ArrayList<>();
        for (IJCWidgetFactory<?> f : Lookup.getDefault().lookupAll(IJCWidgetFactory.class)) {
            factories.add(f);
        }
        return factories;
    }
}
