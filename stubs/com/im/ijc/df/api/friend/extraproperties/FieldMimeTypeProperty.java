/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.ijc.df.api.friend.extraproperties;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.friend.extraproperties.AbstractFieldPropertyCustomizer;
import com.im.df.api.friend.extraproperties.AbstractProperty;
import com.im.df.api.util.ExtraDFItemProperty;
import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import javax.swing.JTextField;
import org.openide.util.lookup.ServiceProvider;

/**
 * The MIME type of the values of a field (extra attribute {@value #PROPERTY_NAME}), e.g. a text
 * field holding molfiles has "chemical/x-mdl-molfile".
 */
@ServiceProvider(service = ExtraDFItemProperty.class)
public class FieldMimeTypeProperty extends AbstractProperty<DFField, String> {

    public static final String PROPERTY_NAME = "mimeType";

    private static final Collection<String> STRUCTURE_MIME_TYPES = Collections.unmodifiableList(Arrays.asList(
            "chemical/x-mdl-molfile", "chemical/x-mdl-sdfile", "chemical/x-daylight-smiles"));

    /** The MIME types of structure texts that the structure reader here reads. */
    public static Collection<String> getSupportedStructureMimeTypes() {
        return STRUCTURE_MIME_TYPES;
    }

    @Override
    public boolean isCompatible(DFItem item) {
        return item instanceof DFField;
    }

    @Override
    public String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    public String getDisplayName() {
        return "MIME type";
    }

    @Override
    public String getShortDescription() {
        return "The MIME type of the values of the field";
    }

    @Override
    public ExtraDFItemProperty.Customizer<String> createCustomizer(DFField item, String oldValue) {
        final JTextField text = new JTextField(oldValue == null ? "" : oldValue, 20);
        return new AbstractFieldPropertyCustomizer<String>(item, oldValue) {
            @Override
            public Component getComponent() {
                return text;
            }

            @Override
            public boolean isValueValid() {
                return true;
            }

            @Override
            public String getValue() {
                return parse(getField(), text.getText());
            }

            @Override
            public void setValue(String value) {
                text.setText(value == null ? "" : value);
            }
        };
    }

    /** The trimmed text; null when blank. */
    @Override
    public String parse(DFField item, String text) {
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }

    /** Nothing else depends on the MIME type. */
    @Override
    public void applyChange(String oldValue, String newValue, DFEnvironmentRW env) {
    }
}
