/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

import java.util.List;

/** The items of one kind that an item owns. */
public interface DFContainer<T extends DFItem> {

    /** A copy; changing it does not change the container. */
    List<T> getItems();

    T findItemById(String id);
}
