/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

import com.im.df.api.support.DFDataConvertor;
import java.util.Map;

/** A field of an entity. Its capability (see DIFUtilities.findCapability) tells its type. */
public interface DFField extends DFItem {

    /** AUTO: the value is made by the data framework (id and calculated fields) and is read-only. */
    enum Required {
        TRUE, FALSE, AUTO
    }

    DFEntity getEntity();

    boolean isQueryable();

    /** Extra attributes, keyed by name. */
    Map<String, String> getXAttributes();

    /** The class of the values. */
    Class<?> getFieldClass();

    DFDataConvertor getConvertor();

    Required getRequired();

    /** The type of the field (see DBImplPrivateConstants.getFieldTypeDisplayName). */
    Object getType();
}
