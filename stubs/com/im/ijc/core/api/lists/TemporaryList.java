/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.lists;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.LinkedHashSet;
import java.util.Set;

/** A list of row ids kept for the session. */
public final class TemporaryList {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final Set<Object> values = new LinkedHashSet<>();

    public synchronized boolean contains(Object id) {
        return values.contains(id);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }
}
