/*
 * Registered through the NetBeans lookup as the factory that creates and restores sheet widgets
 * and remaps their field references when a form is rebound. createWidget and restoreWidget both
 * build a WBSheet and differ only in the boolean passed. updateWidgetFields first lets the generic
 * factory remap the widget, then walks each row and remaps its field, its tooltip field and its
 * renderer's cf field through findNewField, handling a null, absent or present result differently
 * for each.
 */
package com.im.ijc.widgets.sheet;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.SheetRow;
import com.chemaxon.ijc.form.api.SheetWidget;
import com.chemaxon.ijc.form.api.Tooltip;
import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.google.common.base.Optional;
import com.im.commons.Pair;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.BindingUtils;
import com.im.ijc.widgets.common.GenericWidgetFactory;

import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = IJCWidgetFactory.class)
public class WBSheetFactory extends GenericWidgetFactory<SheetWidget> {

    static final String FACTORY_ID = "sheetWidgetFactory";

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(WBSheetFactory.class, "LBL_WBSheetFactory");
    }

    @Override
    public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor descriptor) {
        // Passes true for a newly created widget and false for a restored one; WBSheet decides
        // what the flag changes.
        return new WBSheet(descriptor, true);
    }

    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor descriptor) {
        return new WBSheet(descriptor, false);
    }

    @Override
    public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor,
            List<? extends DFField> formBoundFields) {
        return BindingUtils.askRebindTable(descriptor, formBoundFields);
    }

    @Override
    public void updateWidgetFields(SheetWidget widget, Map<? extends DFField, ? extends DFField> fieldsMapping) {
        super.updateWidgetFields(widget, fieldsMapping);
        for (SheetRow row : widget.getRows()) {
            // field
            FieldReference columnField = row.getField();
            // For the row's own field, a null or absent result leaves the reference unchanged;
            // only a present result replaces it.
            Optional<Pair<FieldReference, String>> newFieldOpt = findNewField(fieldsMapping, columnField);
            if (newFieldOpt != null && newFieldOpt.isPresent()) {
                row.setField(newFieldOpt.get().first);
            }
            // tooltip
            Tooltip tooltip = row.getTooltip();
            // For a tooltip, a present result replaces its field, an absent one removes the whole
            // tooltip, and null leaves it as it is.
            if (tooltip != null) {
                Optional<Pair<FieldReference, String>> newTtFieldOpt = findNewField(fieldsMapping, tooltip.getField());
                if (newTtFieldOpt != null) {
                    if (newTtFieldOpt.isPresent()) {
                        tooltip.setField(newTtFieldOpt.get().first);
                    } else {
                        row.setTooltip(null);
                    }
                }
            }
            // renderer
            Renderer renderer = row.getRenderer();
            // A row may carry no renderer.
            FieldReference cfField = renderer != null ? renderer.getCfField() : null;
            // The renderer's cf field is replaced when a new one is present and set to null when
            // the result is absent; a null result leaves it unchanged.
            if (cfField != null) {
                Optional<Pair<FieldReference, String>> newCfFieldOpt = findNewField(fieldsMapping, cfField);
                if (newCfFieldOpt != null) {
                    renderer.setCfField(newCfFieldOpt.isPresent() ? newCfFieldOpt.get().first : null);
                }
            }
        }
    }
}
