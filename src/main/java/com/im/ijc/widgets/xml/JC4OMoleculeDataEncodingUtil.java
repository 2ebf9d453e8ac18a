package com.im.ijc.widgets.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Utility class to encode {@code String} representation of Molecule Data into a compressed {@code
 * byte[]} format, used in the clipboard to transfer molecules between JChem4Office and other
 * components.
 *
 * <p>The algorithm is the following: 1. encode the {@code byte[]} array of molecule data with
 * DEFLATE compression with the zlib format containing the mandatory zlib header (a 2-byte value:
 * 0x78 0x01). 2. Base64 encode the compressed data.
 *
 */
final class JC4OMoleculeDataEncodingUtil {

    private final static Logger LOG = Logger.getLogger(JC4OMoleculeDataEncodingUtil.class.getName());
    /**
     * Written by hand because the deflater runs in nowrap mode, which emits neither a header nor a
     * trailing checksum.
     */
    private static final byte[] ZLIB_HEADER = {0x78, 0x01};

    private JC4OMoleculeDataEncodingUtil() {
    }

    /**
     * The compressed bytes are Base64-encoded with the basic encoder, so the result has no line
     * breaks.
     */
    static String encodeAndCompress(final String uncompressedMoleculeData) {
        final byte[] compressedMoleculeData = compress(uncompressedMoleculeData);
        return Base64.getEncoder().encodeToString(compressedMoleculeData);
    }

    private static byte[] compress(final String moleculeDataString) {

        // Characters outside ASCII are replaced during encoding, so only ASCII molecule text
        // passes through unchanged.
        byte[] moleculeData = moleculeDataString.getBytes(StandardCharsets.US_ASCII);
        byte[] moleculeClipboardData = null;
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION /*compression level*/, true /*nowrap*/);

        try (ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
                DeflaterOutputStream deflateOS = new DeflaterOutputStream(byteArrayOS, deflater)) {

            // Written straight to the byte stream before any deflated output, so the two header
            // bytes come first.
            byteArrayOS.write(ZLIB_HEADER);
            byteArrayOS.flush();

            deflateOS.write(moleculeData);
            // finish() pushes out the remaining deflated bytes; calling toByteArray before it
            // would lose them.
            deflateOS.finish(); // finishes the compression
            moleculeClipboardData = byteArrayOS.toByteArray();
        } catch (IOException ex) {
            // On IOException the error is only logged at FINER and null is returned.
            LOG.log(Level.FINER, ex.toString());
        }
        return moleculeClipboardData;
    }
}
