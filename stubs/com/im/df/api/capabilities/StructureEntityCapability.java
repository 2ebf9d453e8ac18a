/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.capabilities;

import chemaxon.sss.search.JChemSearchOptions;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.dml.DFOperator;

/** Capability of an entity with a structure field: structure search options. */
public interface StructureEntityCapability extends DFCapability {

    boolean supportsOptions(DFOperator operator);

    /** New options for the operator, keeping what applies from the old ones (may be null). */
    JChemSearchOptions newJChemSearchOptionsFromOld(JChemSearchOptions old, DFOperator operator);

    JChemSearchOptions defaultJChemSearchOptions(DFOperator operator);

    /** The kind of structure table (see ChemicalTermsExpressionUtils.TABLE_TYPE_MOLECULES; 2 = reactions). */
    int getJchemTableType();
}
