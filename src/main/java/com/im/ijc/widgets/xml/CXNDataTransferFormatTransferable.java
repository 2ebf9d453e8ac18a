/*
 * Wraps an XML string as a clipboard Transferable holding a single custom flavor, whose data is
 * the string's bytes. The static block registers that flavor's name as a native clipboard format
 * with the default SystemFlavorMap, so the data can leave the JVM under that name.
 */
package com.im.ijc.widgets.xml;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CXNDataTransferFormatTransferable implements Transferable {

    private static final String FLAVOR_NAME = "CXNDataTransferFormat";
    /**
     * The flavor's representation class is byte[], so consumers receive raw bytes rather than a
     * String or stream.
     */
    private static final DataFlavor FLAVOR = new DataFlavor(byte[].class, FLAVOR_NAME);
    private static final DataFlavor[] SUPPORTED_FLAVORS = new DataFlavor[]{FLAVOR};
    private final byte[] content;

    static {
        SystemFlavorMap systemFlavorMap = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        // Runs once when the class loads, before any instance is offered to a clipboard.
        systemFlavorMap.addUnencodedNativeForFlavor(FLAVOR, FLAVOR_NAME);
    }

    public CXNDataTransferFormatTransferable(String xmlString) {
        // UTF-16LE writes two bytes per character and no byte-order mark, so "<a/>" becomes 8
        // bytes.
        this.content = xmlString.getBytes(StandardCharsets.UTF_16LE);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return SUPPORTED_FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Identity comparison: only the shared FLAVOR instance matches, and a separately
        // constructed DataFlavor with the same name is rejected.
        return FLAVOR == flavor;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (isDataFlavorSupported(flavor)) {
            // Returns the internal array itself, not a copy.
            return content;
        }
        throw new UnsupportedFlavorException(flavor);
    }

}
