package com.im.ijc.widgets.common;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.AbstractSingleFieldWidget;
import com.chemaxon.ijc.form.api.AbstractSingleFieldWidgetWithRenderer;
import com.chemaxon.ijc.form.api.AbstractWidget;
import com.chemaxon.ijc.form.api.Tooltip;
import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.google.common.base.Optional;
import com.im.commons.Pair;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.abstractwidget.WidgetSettingsWithRenderer;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic implementation of {@link IJCWidgetFactory} that updates the fields bound
 *  to a widget. This class is intended for subclassing.
 * @param <W> the widget type to be produced by this factory
 */
public abstract class GenericWidgetFactory<W extends AbstractWidget> implements IJCWidgetFactory<W> {
    private static final Logger LOG = Logger.getLogger(GenericWidgetFactory.class.getName());

    /**
     * Rebinds the main field, the tooltip field and the renderer field independently. A null from
     * findNewField leaves that binding unchanged. Only a present result rebinds the main field.
     */
    @Override
    public void updateWidgetFields(W widget, Map<? extends DFField, ? extends DFField> fieldsMapping) {
        if (widget instanceof AbstractSingleFieldWidget) {
            AbstractSingleFieldWidget singleFieldWidget = (AbstractSingleFieldWidget) widget;
            FieldReference oldField = singleFieldWidget.getField();
            Optional<Pair<FieldReference, String>> newField = findNewField(fieldsMapping, oldField);
            if (newField != null && newField.isPresent()) {
                singleFieldWidget.setField(newField.get().first);
            }
        }
        Tooltip tooltip = widget.getTooltip();
        if (tooltip != null) {
            FieldReference oldField = tooltip.getField();
            Optional<Pair<FieldReference, String>> newField = findNewField(fieldsMapping, oldField);
            if (newField != null) {
                if (newField.isPresent()) {
                    tooltip.setField(newField.get().first);
                } else {
                    // When the tooltip's field is unmapped, the whole tooltip is removed, not just
                    // its field.
                    widget.setTooltip(null);
                }
            }
        }
        if (widget instanceof AbstractSingleFieldWidgetWithRenderer) {
            AbstractSingleFieldWidgetWithRenderer rendererWidget = (AbstractSingleFieldWidgetWithRenderer) widget;
            Renderer renderer = rendererWidget.getRenderer();
            FieldReference oldField = renderer != null ? renderer.getCfField() : null;
            Optional<Pair<FieldReference, String>> newField = findNewField(fieldsMapping, oldField);
            if (newField != null) {
                // An absent result clears the renderer's field to null.
                renderer.setCfField(newField.isPresent() ? newField.get().first : null);
            }
        }
    }

    /**
     * Stored settings can be null, giving fresh settings; a bare renderer of rendererClass, which
     * is wrapped in fresh settings; or full settings, which are cast. The renderer test must come
     * before the cast, or a bare renderer would reach the cast.
     */
    protected static <T> WidgetSettingsWithRenderer<T> getWidgetSettingsWithRenderer(Class<T> rendererClass, DesignerHandleDescriptor descriptor) {
        Object storedSettings = descriptor.getSettings();
        WidgetSettingsWithRenderer<T> settings;
        if (storedSettings == null) {
            settings = CommonWidgetsUtils.createWidgetSettingsWithRenderer(descriptor.getFactoryId());
        } else if (rendererClass.isInstance(storedSettings)) {
            settings = CommonWidgetsUtils.createWidgetSettingsWithRenderer(descriptor.getFactoryId());
            settings.setRenderer(rendererClass.cast(storedSettings));
        } else {
            // Unchecked cast. Any other non-null type fails here with ClassCastException.
            settings = (WidgetSettingsWithRenderer<T>)((WidgetSettingsWithRenderer) storedSettings);
        }
        return settings;
    }

    /**
     * Finds a new field FieldReference (first) and name (second) for a given field. This FieldReference and name could
     * then be used to update tooltip or widget field.
     * @param fieldsMapping wrapping and unwrapping fields mapping
     * @param oldField the FieldReference to update. If null, tne method immediately returns null.
     * @return new field FieldReference and corresponding name wrapped in {@link com.google.common.base.Optional}.
     * If the returned Optional value is not present, the field has to be unbound. Returns null if there is no need
     * to update the field.
     */
    protected static Optional<Pair<FieldReference, String>> findNewField(Map<? extends DFField, ? extends DFField> fieldsMapping, FieldReference oldField) {
        if (oldField == null) {
            return null;
        }
        // The reference carries only an id, so the matching DFField is looked up among the mapping
        // keys. A field not among the keys needs no update.
        Optional<DFField> oldDfFieldOpt = DFFieldsUtils.findDFFieldById(fieldsMapping.keySet(), oldField.getFieldId());
        if (!oldDfFieldOpt.isPresent()) {
            LOG.log(Level.FINE, "Field {0} does not exist in DF schema", oldField);
            return null;
        }
        DFField oldDfField = oldDfFieldOpt.get();
        // containsKey tells a missing key apart from a key mapped to null, which get alone cannot.
        if (!fieldsMapping.containsKey(oldDfField)) {
            return null;
        }
        DFField newDfField = fieldsMapping.get(oldDfField);
        // A key mapped to null means the field is gone, so the caller unbinds it.
        if (newDfField == null) {
            return Optional.absent();
        }
        // The new reference is built from the new field's entity id and its own id.
        FieldReference newField = new FieldReference(newDfField.getEntity().getId(), newDfField.getId());
        String newName = newDfField.getName();
        Pair<FieldReference, String> pair = Pair.of(newField, newName);
        return Optional.of(pair);
    }

}
