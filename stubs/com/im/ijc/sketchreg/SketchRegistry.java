/* Stand-in for the host application's sketcher registry (not available): written from this project's callers. */
package com.im.ijc.sketchreg;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Hands out the sketcher factory. There is one factory, making {@link Sketch} text editors, so
 * "defaultFactory" changes are never fired.
 */
public final class SketchRegistry {

    private static final SketchRegistry DEFAULT = new SketchRegistry();

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final Factory defaultFactory = new Factory() {
        @Override
        public Sketch createSketcher() {
            return new Sketch();
        }
    };

    private SketchRegistry() {
    }

    public static SketchRegistry getDefault() {
        return DEFAULT;
    }

    public Factory getDefaultFactory() {
        return defaultFactory;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    /** Makes sketchers. */
    public interface Factory {

        Sketch createSketcher();
    }
}
