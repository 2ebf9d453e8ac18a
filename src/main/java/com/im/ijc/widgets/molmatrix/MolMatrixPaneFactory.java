/*
 * Factory registered through the NetBeans service lookup that creates, restores and rebinds
 * molecule matrix widgets. Only fields that some registered table cell renderer can draw as a
 * structure may be bound. When form fields are remapped, it rebuilds the widget's extra fields.
 * Each extra field is kept, with its renderer, only if it maps to a new field, and the renderer's
 * cf field is remapped along the way.
 */
package com.im.ijc.widgets.molmatrix;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.im.commons.Pair;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.BindingUtils;
import com.im.ijc.widgets.abstractwidget.BindFieldAcceptor;
import com.im.ijc.widgets.common.GenericWidgetFactory;

import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = IJCWidgetFactory.class)
public class MolMatrixPaneFactory extends GenericWidgetFactory<com.chemaxon.ijc.form.api.MolMatrixWidget> {

    private static final String FACTORY_ID = "molGridPaneWidgetFactory";

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor descriptor) {
        // New widgets get default MolMatrixSettings; the boolean is true here and false on
        // restore.
        return new MolMatrixWidget(descriptor.derive(new MolMatrixSettings()), true);
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(MolMatrixPaneFactory.class, "MolMatrixPaneFactory.displayName"); //NOI18N
    }

    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor descriptor) {
        // Restoring requires the saved settings to be MolMatrixSettings; they are applied after
        // the widget is built.
        MolMatrixSettings mmSettings = (MolMatrixSettings) descriptor.getSettings();
        MolMatrixWidget widget = new MolMatrixWidget(descriptor, false);
        widget.updateSettings(mmSettings);
        return widget;
    }

    public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor, List<? extends DFField> formBoundFields) {
        return BindingUtils.askRebind(descriptor, formBoundFields, new MMFieldAcceptor(), null, getDisplayName());
    }

    @Override
    public void updateWidgetFields(com.chemaxon.ijc.form.api.MolMatrixWidget widget, Map<? extends DFField, ? extends DFField> fieldsMapping) {
        super.updateWidgetFields(widget, fieldsMapping);
        // The extra fields and their renderers are read before clearing, and index i pairs each
        // field with its renderer.
        List<? extends FieldReference> extraFields = widget.getExtraFields();
        List<? extends Renderer> extraFieldsRenderers = widget.getExtraFieldsRenderers();
        widget.clearExtraFields();
        for (int i = 0; i < extraFields.size(); i++) {
            Optional<Pair<FieldReference, String>> newFieldOpt = findNewField(fieldsMapping, extraFields.get(i));
            // Extra fields that have no mapping, null or absent, are left out of the rebuilt list.
            if (newFieldOpt == null || !newFieldOpt.isPresent()) {
                continue;
            }
            Renderer renderer = extraFieldsRenderers.get(i);
            Optional<Pair<FieldReference, String>> newCfFieldOpt = findNewField(fieldsMapping, renderer.getCfField());
            // A null result leaves the renderer's cf field unchanged, an absent one sets it to
            // null, and a present one switches it to the mapped field.
            if (newCfFieldOpt != null) {
                renderer.setCfField(newCfFieldOpt.isPresent() ? newCfFieldOpt.get().first : null);
            }
            widget.addExtraField(newFieldOpt.get().first, renderer);
        }
    }

    private final static class MMFieldAcceptor extends BindFieldAcceptor {

        @Override
        protected boolean isAcceptable(DFField field) {
            return canBeRenderedAsStructure(field);
        }

        /**
         * A field is accepted if any table cell renderer registered for it matches
         * MolMatrixWidget.IS_STRUCTURE_RENDERER.
         */
        private boolean canBeRenderedAsStructure(DFField field) {
            RenderersRegistry registry = RenderersRegistry.getDefault();
            Iterable<IJCWidgetTableCellRenderer> allRenderers = registry.findTableCellRenderers(field);
            return Iterables.any(allRenderers, MolMatrixWidget.IS_STRUCTURE_RENDERER);
        }
    }
}
