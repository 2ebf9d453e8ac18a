/* Stand-in for the host application's data framework UI library (not available): written from this project's callers. */
package com.chemaxon.df.ui.util;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

/**
 * Shows fields by full name ("Entity.Field"); fields of the base entity (if given) by their own
 * name only.
 */
public class FieldFullNameRenderer extends DFObjectListCellRenderer {

    private final DFEntity baseEntity;

    public FieldFullNameRenderer(DFEntity baseEntity, String noneText) {
        super(noneText);
        this.baseEntity = baseEntity;
    }

    @Override
    protected String getText(Object value) {
        if (value instanceof DFField) {
            DFField f = (DFField) value;
            if (f.getEntity() != null && !f.getEntity().equals(baseEntity)) {
                return f.getEntity().getName() + "." + f.getName();
            }
        }
        return super.getText(value);
    }
}
