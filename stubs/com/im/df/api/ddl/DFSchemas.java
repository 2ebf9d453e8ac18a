/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

/** Helpers for schemas. */
public final class DFSchemas {

    private DFSchemas() {
    }

    /** Never a sample project, so what the code keeps behind that check stays behind it. */
    public static boolean isSampleProject(DFSchema schema) {
        return false;
    }
}
