/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import com.im.df.api.ddl.DFItem;

/** Base of the in-memory schema items: id, name, property change events. */
public abstract class MemoryItem extends ValidPropertySource implements DFItem {

    private final String id;
    private volatile String name;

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

    /** The capability of the item of that kind, or null (see DIFUtilities.findCapability). */
    public <T> T getCapability(Class<T> capability) {
        return capability.isInstance(this) ? capability.cast(this) : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
