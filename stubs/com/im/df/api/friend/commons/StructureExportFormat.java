/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.friend.commons;

/** The user's choice of structure export format. */
public final class StructureExportFormat {

    private static volatile boolean exportMolOnly;

    private StructureExportFormat() {
    }

    /** True when structures may only be exported as molfiles; false by default. */
    public static boolean isExportMolOnly() {
        return exportMolOnly;
    }
}
