/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.lists;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** A list of row ids kept for the session; every change fires {@link #PROP_VALUES}. */
public final class TemporaryList {

    public static final String PROP_VALUES = "values";

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final Set<Object> values = new LinkedHashSet<>();

    public synchronized boolean contains(Object id) {
        return values.contains(id);
    }

    public void add(Collection<?> ids) {
        synchronized (this) {
            values.addAll(ids);
        }
        pcs.firePropertyChange(PROP_VALUES, null, null);
    }

    public void remove(Collection<?> ids) {
        synchronized (this) {
            values.removeAll(ids);
        }
        pcs.firePropertyChange(PROP_VALUES, null, null);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
}
