/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFEntity;
import com.im.df.mem.MemoryEntity;

/** Finds the data provider of an entity. */
public final class DFEntityDataProviders {

    private DFEntityDataProviders() {
    }

    public static DFEntityDataProvider find(DFEntity entity) {
        return ((MemoryEntity) entity).getDataProvider();
    }

    /** The number of rows of the entity. */
    public static int getRowCount(DFEntityDataProvider edp) {
        return edp.getIds().size();
    }

    public static DFEntityDataProvider find(DFResultSet.VertexState vs) {
        return find(vs.getVertex().getEntity());
    }
}
