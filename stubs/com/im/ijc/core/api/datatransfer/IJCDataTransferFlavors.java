/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.datatransfer;

import java.awt.datatransfer.DataFlavor;

public final class IJCDataTransferFlavors {

    /** Flavor of a {@link TableDataTransferObject}. */
    public static final DataFlavor FLAVOR_TABLE_DATA = new DataFlavor(TableDataTransferObject.class, "Table data");

    private IJCDataTransferFlavors() {
    }
}
