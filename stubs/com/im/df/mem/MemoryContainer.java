/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A list of items owned by another item. */
public final class MemoryContainer<T extends DFItem> implements DFContainer<T> {

    private final List<T> items = new CopyOnWriteArrayList<>();

    void add(T item) {
        if (findItemById(item.getId()) != null) {
            throw new IllegalArgumentException("Duplicate id " + item.getId());
        }
        items.add(item);
    }

    @Override
    public List<T> getItems() {
        return new ArrayList<>(items);
    }

    @Override
    public T findItemById(String id) {
        for (T item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }
}
