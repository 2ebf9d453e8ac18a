/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

/** Helpers for entities. */
public final class DFEntities {

    private DFEntities() {
    }

    /** The in-memory framework has no Markush entities. */
    public static boolean isMarkushJChemEntity(DFEntity entity) {
        return false;
    }
}
