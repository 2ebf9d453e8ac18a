/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.util.DIFUtilities;

/** Helpers for entities. */
public final class DFEntities {

    private DFEntities() {
    }

    /** True for an entity with structures (it has the StructureEntityCapability). */
    public static boolean isJChemEntity(DFEntity entity) {
        return entity != null && DIFUtilities.findCapability(entity, StructureEntityCapability.class) != null;
    }

    /** The in-memory framework has no Markush entities. */
    public static boolean isMarkushJChemEntity(DFEntity entity) {
        return false;
    }
}
