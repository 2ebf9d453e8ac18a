/* Stand-in for the host application's data request API (not available): written from this project's callers. */
package com.chemaxon.ijc.commons.datarequest.api;

import java.util.LinkedHashMap;
import java.util.Map;

/** Helpers for data rows. */
public final class RelationalDataSupport {

    private RelationalDataSupport() {
    }

    /** The values of the row by field id (a copy). */
    public static Map<String, Object> rowToMap(RelationalData.Row row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String fieldId : row.fieldIds()) {
            map.put(fieldId, row.value(fieldId));
        }
        return map;
    }
}
