/*
 * Supplies checkbox widgets to the form designer and is registered as an IJCWidgetFactory service
 * so it can be found through lookup. New widgets get fresh settings with an empty border. Restored
 * widgets keep their saved settings, or get defaults when none were saved. Rebinding offers only
 * fields with the boolean capability.
 */
package com.im.ijc.widgets.checkbox;

import com.chemaxon.ijc.form.api.Border;
import com.chemaxon.ijc.form.api.CheckBoxWidget;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.BindingUtils;
import com.im.ijc.widgets.abstractwidget.SupportedTypesBindFieldAcceptor;
import com.im.ijc.widgets.abstractwidget.WidgetSettings;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.GenericWidgetFactory;

import java.util.List;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = IJCWidgetFactory.class)
public class WBCheckboxFactory extends GenericWidgetFactory<CheckBoxWidget> {

    private static final String FACTORY_ID = "checkboxWidgetFactory";

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor info) {
        WidgetSettings settings = CommonWidgetsUtils.createWidgetSettings(info.getFactoryId());
        settings.setBorderType(Border.BorderType.EMPTY);
        return new WBCheckbox(info.derive(settings));
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(WBCheckboxFactory.class, "LBL_WBCheckboxFactory");
    }

    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor info) {
        // Descriptors saved without settings are rebuilt with factory defaults, which keep the
        // default border rather than the empty border set in createWidget.
        Object settings = info.getSettings();
        if (settings == null) {
            settings = CommonWidgetsUtils.createWidgetSettings(info.getFactoryId());
            info = info.derive(settings);
        }
        return new WBCheckbox(info);
    }

    public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor, List<? extends DFField> formBoundFields) {
        // Limits the rebind choice to fields exposing DFFieldBooleanCapability, the only kind the
        // checkbox can display.
        SupportedTypesBindFieldAcceptor acc = new SupportedTypesBindFieldAcceptor(ImmutableList.of(DFFieldBooleanCapability.class));
        return BindingUtils.askRebind(descriptor, formBoundFields, acc, null, getDisplayName());
    }
}
