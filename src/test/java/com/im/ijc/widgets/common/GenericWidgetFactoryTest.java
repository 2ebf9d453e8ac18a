/*
 * Checks that the generic factory's field remapping rewrites every field reference a saved
 * single-field widget holds when schema fields are replaced or removed. The Factory subclass
 * supplies only an id and a display name, and its create, restore and rebind methods throw, so the
 * inherited updateWidgetFields is the only factory code run. savedWidget builds a form-model
 * widget with three references: the bound field, a tool tip on a second field and a renderer field
 * on a third. The test then applies two mappings to it in turn.
 */
package com.im.ijc.widgets.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.AbstractSingleFieldWidgetWithRenderer;
import com.chemaxon.ijc.form.api.WidgetTypeId;
import com.google.common.base.Optional;
import com.im.df.api.ddl.DFField;
import com.im.df.mem.FieldType;
import com.im.df.mem.MemoryField;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.abstractwidget.WidgetSettingsWithRenderer;
import com.im.ijc.widgets.abstractwidget.WidgetToolTip;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GenericWidgetFactoryTest {

    /** The factory part under test; making widgets is not. */
    private static final class Factory extends GenericWidgetFactory<AbstractSingleFieldWidgetWithRenderer> {

        @Override
        public String getFactoryId() {
            return WidgetTypeId.TEXT_FIELD_WIDGET.getTypeId();
        }

        @Override
        public String getDisplayName() {
            return "Text Field";
        }

        @Override
        public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor descriptor) {
            // Throwing here makes any call outside the remapping path fail the test at once.
            throw new UnsupportedOperationException();
        }

        @Override
        public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor descriptor) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor, List<? extends DFField> formBoundFields) {
            throw new UnsupportedOperationException();
        }
    }

    private final Fixture f = new Fixture();

    /** A text field widget as saved with the form: bound to name, tool tip count. */
    private AbstractSingleFieldWidgetWithRenderer savedWidget() {
        WidgetSettingsWithRenderer<Object> settings = CommonWidgetsUtils.createWidgetSettingsWithRenderer(WidgetTypeId.TEXT_FIELD_WIDGET.getTypeId());
        settings.setToolTip(new WidgetToolTip(f.count));
        // The first renderer registered for the bound field is taken, so at least one must exist
        // for it.
        settings.setRenderer(RenderersRegistry.getDefault().findWidgetRenderers(f.name).get(0));
        AbstractSingleFieldWidgetWithRenderer saved = settings.toFormsModel(Arrays.asList(f.name));
        // The renderer gets its own field, distinct from the bound and tool tip fields, so each of
        // the three references is checked on its own.
        saved.getRenderer().setCfField(ref(f.made));
        return saved;
    }

    private static FieldReference ref(DFField field) {
        // Builds the reference from the field's entity id and its own id, the form the assertions
        // expect the widget to hold.
        return new FieldReference(field.getEntity().getId(), field.getId());
    }

    @Test
    public void remapsFieldToolTipAndRendererFieldWhenSchemaFieldsAreReplaced() {
        MemoryField newName = f.cpds.addField("cpd_name2", "Name", FieldType.TEXT, false);
        MemoryField newMade = f.cpds.addField("cpd_made2", "Made", FieldType.DATE, false);
        Map<DFField, DFField> replaced = new HashMap<>();
        replaced.put(f.name, newName);
        replaced.put(f.made, newMade);
        AbstractSingleFieldWidgetWithRenderer saved = savedWidget();

        // The count field is not a key of the map, so the tool tip keeps pointing at it while the
        // bound and renderer fields move.
        new Factory().updateWidgetFields(saved, replaced);
        assertEquals(ref(newName), saved.getField());
        assertEquals(ref(f.count), saved.getTooltip().getField());
        assertEquals(ref(newMade), saved.getRenderer().getCfField());

        // A null target means the field was removed. The renderer now points at newMade, so
        // newMade is the key that must map to null to clear it.
        replaced.put(f.count, null);
        replaced.put(newMade, null);
        new Factory().updateWidgetFields(saved, replaced);
        assertNull("a removed tool tip field removes the tool tip", saved.getTooltip());
        assertNull(saved.getRenderer().getCfField());
    }
}
