/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.util;

import com.im.df.api.ddl.DFField;

/** Helpers for ChemTerms filters. */
public final class ChemicalTermsExpressionUtils {

    /** The table type of ordinary molecule tables. */
    public static final int TABLE_TYPE_MOLECULES = 0;

    private ChemicalTermsExpressionUtils() {
    }

    /** The structure table type for ChemTerms of the field; always ordinary molecules here. */
    public static int getJchemTableTypeForCT(DFField field) {
        return TABLE_TYPE_MOLECULES;
    }
}
