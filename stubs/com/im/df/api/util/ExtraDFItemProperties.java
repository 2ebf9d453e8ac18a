/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.util;

import com.im.df.api.ddl.DFField;
import org.openide.util.Lookup;

/** Reads extra properties of items (registered as ExtraDFItemProperty services). */
public final class ExtraDFItemProperties {

    private ExtraDFItemProperties() {
    }

    /**
     * The value of the field's extra property of that class: its registered instance parses the
     * field's extra attribute named by the property. Null when the property is not registered,
     * does not apply to the field, or the field has no such attribute.
     */
    public static <T> T getExtraProperty(DFField field, Class<? extends ExtraDFItemProperty<DFField, T>> propertyClass) {
        ExtraDFItemProperty<DFField, T> property = find(propertyClass);
        if (property == null || !property.isCompatible(field)) {
            return null;
        }
        String text = field.getXAttributes().get(property.getPropertyName());
        return text == null ? null : property.parse(field, text);
    }

    private static <P> P find(Class<P> propertyClass) {
        for (ExtraDFItemProperty<?, ?> p : Lookup.getDefault().lookupAll(ExtraDFItemProperty.class)) {
            if (propertyClass.isInstance(p)) {
                return propertyClass.cast(p);
            }
        }
        return Lookup.getDefault().lookup(propertyClass);
    }
}
