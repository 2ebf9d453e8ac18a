/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import java.util.List;

/** Capability of a field whose values are picked from a list. */
public interface DFFieldPickListCapability extends DFCapability {

    List<String> getValues();

    /** The pick list of the field, or null when it has none. */
    static DFFieldPickListCapability getPickListIfUsed(DFField field) {
        return field == null ? null : DIFUtilities.findCapability(field, DFFieldPickListCapability.class);
    }
}
