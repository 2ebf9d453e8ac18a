/*
 * A widget factory registered through ServiceProvider that creates table widgets under the id
 * "tableWidgetFactory". A new widget built from a view and fields gets a fresh guid and default
 * WBTableSettings. Creating a widget from a descriptor passes true to WBTableWidget.create, and
 * restoring one passes false. updateWidgetFields runs the base remapping, then remaps each
 * column's main field, tooltip field and renderer CF field.
 */
package com.im.ijc.widgets.table;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.TableColumn;
import com.chemaxon.ijc.form.api.TableWidget;
import com.chemaxon.ijc.form.api.Tooltip;
import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.google.common.base.Optional;
import com.im.commons.Pair;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFView;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.BindingUtils;
import com.im.ijc.widgets.common.GenericWidgetFactory;
import com.im.ijc.widgets.table.settings.WBTableSettings;

import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

/**
 * Table Widget factory.
 */
@ServiceProvider(service = IJCWidgetFactory.class)
public class WBTableFactory extends GenericWidgetFactory<TableWidget> {

    /**
     * Stored in every descriptor this factory builds, so a descriptor can be traced back to this
     * factory.
     */
    private static final String FACTORY_ID = "tableWidgetFactory";
    

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }
    

    public WBTableWidget createWidget(DFView view, List<? extends DFField> fields) {
        // Each new widget gets a unique id from Utils.createGuid and empty default table settings.
        final DesignerHandleDescriptor descriptor = DesignerHandleDescriptor.of(Utils.createGuid(), getFactoryId(), view, new WBTableSettings(), fields);
        return WBTableWidget.create(descriptor, true);
    }
    
    
    @Override
    public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor descriptor) {
        // Follows the same creation path as the view-and-fields overload, with the flag set to
        // true.
        return WBTableWidget.create(descriptor, true);
    }

    
    /**
     * Try to establish new table binding.
     * Ask user for lookup field.
     * @param descriptor
     * @param formBoundFields
     * @return new {@link DesignerHandleDescriptor} or Optional.absent()
     */
    public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor, List<? extends DFField> formBoundFields) {
        // Gives absent when no new binding is set up.
        return BindingUtils.askRebindTable(descriptor, formBoundFields);
    }
        

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(WBTableFactory.class, "LBL_WBTableFactory");
    }


    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor descriptor) {
        // The false flag sets restoring a saved widget apart from the two creation paths.
        return WBTableWidget.create(descriptor, false);
    }

    
    @Override
    public void updateWidgetFields(final TableWidget widget, Map<? extends DFField, ? extends DFField> fieldsMapping) {
        // Base field remapping runs first; the loop below then remaps the references stored inside
        // each table column.
        super.updateWidgetFields(widget, fieldsMapping);
        
        // Update table-specific widget data
        for (TableColumn column : widget.getColumns()) {
            final FieldReference columnField = column.getField();
            
            // Update main field
            final Optional<Pair<FieldReference, String>> newFieldOpt = findNewField(fieldsMapping, columnField);
            // A null or absent result leaves the column's main field unchanged; only a present
            // result replaces it.
            if (newFieldOpt != null && newFieldOpt.isPresent()) {
                column.setField(newFieldOpt.get().first);
            }

            // Update tooltip
            final Tooltip tooltip = column.getTooltip();
            if (tooltip != null) {
                final Optional<Pair<FieldReference, String>> newTtFieldOpt = findNewField(fieldsMapping, tooltip.getField());
                // A null result keeps the tooltip as it is, a present result repoints it, and an
                // absent result removes the whole tooltip from the column.
                if (newTtFieldOpt != null) {
                    if (newTtFieldOpt.isPresent()) {
                        tooltip.setField(newTtFieldOpt.get().first);
                    } else {
                        column.setTooltip(null);
                    }
                }
            }
            
            // Update CF field
            final Renderer renderer = column.getRenderer();
            // A column with no renderer, or a renderer without a CF field, has nothing to remap.
            final FieldReference cfField = renderer != null ? renderer.getCfField() : null;
            if (cfField != null) {
                final Optional<Pair<FieldReference, String>> newCfFieldOpt = findNewField(fieldsMapping, cfField);
                if (newCfFieldOpt != null) {
                    // A null result leaves the CF field alone, while an absent result clears it to
                    // null instead of removing the renderer.
                    renderer.setCfField(newCfFieldOpt.isPresent() ? newCfFieldOpt.get().first : null);
                }
            }
        }
    }
}
