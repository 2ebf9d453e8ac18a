/* Stand-in for the host application's chemistry API (not available): written from this project's callers. */
package com.im.df.api.chem;

/** Chemistry helpers. */
public final class ChemUtils {

    private ChemUtils() {
    }

    /**
     * The molecule as text in the first of the formats. Without a chemistry toolkit the stored
     * text is returned as it is, whatever the format.
     */
    public static String convertToStringRepresentation(NativeMolecule molecule, String[] formats) {
        return molecule == null ? "" : molecule.getText();
    }
}
