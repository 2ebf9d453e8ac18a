/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.support;

import java.util.EventListener;

/** Listens to row changes of an entity data provider. */
public interface DFEntityDataListener extends EventListener {

    void rowsAdded(DFEntityDataEvent evt);

    void rowsDeleted(DFEntityDataEvent evt);

    void rowsUpdated(DFEntityDataEvent evt);
}
