/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

import com.im.df.api.support.DFDataConvertor;
import java.util.Map;

/** A field of an entity. Its capability (see DIFUtilities.findCapability) tells its type. */
public interface DFField extends DFItem {

    enum Required {
        TRUE, FALSE
    }

    DFEntity getEntity();

    boolean isQueryable();

    /** Extra attributes, keyed by name. */
    Map<String, String> getXAttributes();

    /** The class of the values. */
    Class<?> getFieldClass();

    DFDataConvertor getConvertor();

    Required getRequired();
}
