/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.friend.commons;

import com.im.df.api.ddl.DFField;

/** The structure format in which a field stores structures. */
public final class DFStructureFormatUtil {

    /** The extra attribute of a structure field naming its storage format (e.g. "smiles", "mol"). */
    public static final String STRUCTURE_FORMAT_ATTRIBUTE = "structureFormat";

    private DFStructureFormatUtil() {
    }

    /**
     * The format of the field's extra attribute {@value #STRUCTURE_FORMAT_ATTRIBUTE}; without one,
     * the format the structure was typed in, or "smiles" when that is not known.
     */
    public static String getStructureFormat(DFField field, String inputFormat) {
        String format = field == null ? null : field.getXAttributes().get(STRUCTURE_FORMAT_ATTRIBUTE);
        if (format != null && !format.trim().isEmpty()) {
            return format.trim();
        }
        return inputFormat != null && !inputFormat.isEmpty() ? inputFormat : "smiles";
    }
}
