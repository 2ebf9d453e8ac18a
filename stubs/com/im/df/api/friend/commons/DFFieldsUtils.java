/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.friend.commons;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.google.common.base.Optional;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFSchema;
import com.im.df.util.ui.DateFormatProvider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/** Field helpers. */
public final class DFFieldsUtils {

    private DFFieldsUtils() {
    }

    /** The field the reference points to, absent when the reference or the field is missing. */
    public static Optional<DFField> getDFField(FieldReference ref, DFSchema schema) {
        if (ref == null || schema == null) {
            return Optional.absent();
        }
        DFEntity entity = schema.getEntities().findItemById(ref.getEntityId());
        return entity == null ? Optional.<DFField>absent() : Optional.fromNullable(entity.getFields().findItemById(ref.getFieldId()));
    }

    public static Optional<DFField> findDFFieldById(Collection<? extends DFField> fields, String id) {
        for (DFField f : fields) {
            if (f.getId().equals(id)) {
                return Optional.of(f);
            }
        }
        return Optional.absent();
    }

    /** The extra attribute of a field naming its groups, outermost first, separated by "/" (e.g. "Assay/IC50"). */
    public static final String GROUP_ATTRIBUTE = "group";

    /** The groups of the field (see {@link #GROUP_ATTRIBUTE}), outermost first; empty when none. */
    public static List<Comparable<?>> getFieldGroups(DFField field) {
        List<Comparable<?>> groups = new ArrayList<>();
        String text = field == null ? null : field.getXAttributes().get(GROUP_ATTRIBUTE);
        if (text != null) {
            for (String g : text.split("/")) {
                if (!g.trim().isEmpty()) {
                    groups.add(g.trim());
                }
            }
        }
        return groups;
    }

    /** The name preceded by the field's groups, e.g. "Assay / IC50 / Value"; the name alone without groups. */
    public static String getGroupedName(DFField field, String name) {
        StringBuilder b = new StringBuilder();
        for (Comparable<?> g : getFieldGroups(field)) {
            b.append(g).append(" / ");
        }
        return b.append(name).toString();
    }

    /** The value as the user types it for the field ("" for null). */
    public static String getValueAsText(Object value, DFField field) {
        if (value == null) {
            return "";
        } else if (value instanceof Date) {
            return DateFormatProvider.getDateFormat(field).format((Date) value);
        } else if (value instanceof Structure) {
            return ((Structure) value).getText();
        } else if (value instanceof Object[]) {
            StringBuilder b = new StringBuilder();
            for (Object o : (Object[]) value) {
                b.append(b.length() == 0 ? "" : "\n").append(o);
            }
            return b.toString();
        } else if (value instanceof byte[]) {
            return ((byte[]) value).length + " bytes";
        }
        return field != null && DFFields.isFloat(field) && value instanceof Number ? String.valueOf(((Number) value).doubleValue()) : value.toString();
    }
}
