/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.canvas;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;

/** Finds canvas handlers by class name. */
public final class CanvasUtils {

    private static final Logger LOG = Logger.getLogger(CanvasUtils.class.getName());

    private CanvasUtils() {
    }

    /**
     * The handler of the class: a registered {@link CanvasWidgetHandler} service of that class,
     * else a new instance of the class (public no-argument constructor) loaded by the system
     * class loader of the Lookup. Null for a null or empty name or a class that is no handler.
     */
    public static CanvasWidgetHandler findCanvasWidgetHandler(String className) {
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        String name = className.trim();
        for (CanvasWidgetHandler h : Lookup.getDefault().lookupAll(CanvasWidgetHandler.class)) {
            if (h.getClass().getName().equals(name)) {
                return h;
            }
        }
        try {
            ClassLoader cl = Lookup.getDefault().lookup(ClassLoader.class);
            Class<?> c = Class.forName(name, true, cl != null ? cl : CanvasUtils.class.getClassLoader());
            if (CanvasWidgetHandler.class.isAssignableFrom(c)) {
                return (CanvasWidgetHandler) c.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            LOG.log(Level.FINE, "No canvas handler " + name, e);
        }
        return null;
    }
}
