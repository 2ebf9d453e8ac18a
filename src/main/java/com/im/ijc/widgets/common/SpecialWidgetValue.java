package com.im.ijc.widgets.common;

import org.openide.util.NbBundle;

/**
 * Special values used by abstract widgets, that don't come form DF.
 * The values are used in the widget selection in Property View ("fieldDesc name" property option).
 */
public enum SpecialWidgetValue {
    UNBOUND,
    NO_DATA,
    EMPTY_SELECTION,
    MULTIPLE_QUERIES,
    NOT_PART_OF_QUERY;

    private static final String PREFIX = "LBL_";

    public String getDisplayName() {
        return toString();
    }

    @Override
    public String toString() {
        // The display text comes from bundle key "LBL_" + name(), for example LBL_UNBOUND, so a
        // renamed constant needs a matching key. toString is localized; use name() as a stable
        // identifier.
        return NbBundle.getMessage(SpecialWidgetValue.class, PREFIX + name());
    }
}
