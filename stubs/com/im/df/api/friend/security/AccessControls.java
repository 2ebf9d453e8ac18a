/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.friend.security;

import com.im.df.api.ddl.DFSchema;

/** User rights on a schema. The in-memory user has all plain user rights. */
public final class AccessControls {

    private AccessControls() {
    }

    public static boolean canCreateOrEditScripts(DFSchema schema) {
        return true;
    }

    public static boolean canExportStructures(DFSchema schema) {
        return true;
    }
}
