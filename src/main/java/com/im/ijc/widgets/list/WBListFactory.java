/*
 * Factory registered through the NetBeans service lookup that creates and restores WBList widgets
 * under the id "listWidgetFactory". New widgets get freshly built common settings. Restored
 * widgets keep their saved settings, or get fresh settings when none were saved. Rebinding offers
 * only fields with the text-array capability.
 */
package com.im.ijc.widgets.list;

import com.chemaxon.ijc.form.api.ListWidget;
import com.google.common.base.Optional;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.BindingUtils;
import com.im.ijc.widgets.abstractwidget.SupportedTypesBindFieldAcceptor;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.GenericWidgetFactory;

import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = IJCWidgetFactory.class)
public class WBListFactory extends GenericWidgetFactory<ListWidget> {

    private static final String FACTORY_ID = "listWidgetFactory"; // NOI18N

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor descriptor) {
        // The descriptor is derived with new default settings for this factory id before the
        // widget is built.
        return new WBList(descriptor.derive(CommonWidgetsUtils.createWidgetSettings(descriptor.getFactoryId())));
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(WBListFactory.class, "LBL_WBListFactory"); //NOI18N
    }

    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor descriptor) {
        Object settings = descriptor.getSettings();
        // Descriptors saved without settings are given the same defaults a newly created widget
        // would get.
        if (settings == null) {
            settings = CommonWidgetsUtils.createWidgetSettings(descriptor.getFactoryId());
            descriptor = descriptor.derive(settings);
        }

        return new WBList(descriptor);
    }

    public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor, List<? extends DFField> formBoundFields) {
        // Only fields with the text-array capability are accepted when the user picks a new field
        // to bind.
        SupportedTypesBindFieldAcceptor acc = new SupportedTypesBindFieldAcceptor(Collections.singletonList(DFFieldTextArrayCapability.class));
        return BindingUtils.askRebind(descriptor, formBoundFields, acc, null, getDisplayName());
    }
}
