/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import com.im.df.api.ddl.DFItem;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** Base of the in-memory schema items: id, name, property change events. */
public abstract class MemoryItem implements DFItem {

    private final String id;
    private volatile String name;
    private volatile boolean valid = true;
    protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    protected MemoryItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Renames the item and fires "name". */
    public void setName(String name) {
        String old = this.name;
        this.name = name;
        pcs.firePropertyChange("name", old, name);
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    /** Marks the item as gone and fires "valid" (with false). */
    public void invalidate() {
        valid = false;
        pcs.firePropertyChange("valid", true, false);
    }

    /** The capability of the item of that kind, or null (see DIFUtilities.findCapability). */
    public <T> T getCapability(Class<T> capability) {
        return capability.isInstance(this) ? capability.cast(this) : null;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    @Override
    public String toString() {
        return name;
    }
}
