/*
 * Registered as an IJCWidgetFactory lookup service, it produces WBDatePane date widgets.
 * createWidget builds a pane with new renderer settings keyed by the descriptor's factory id.
 * restoreWidget rebuilds a pane from the text-renderer settings stored in the descriptor.
 * askRebind offers rebinding only to fields that have the date capability.
 */
package com.im.ijc.widgets.datepane;

import com.chemaxon.ijc.form.api.DateWidget;
import com.google.common.base.Optional;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.renderers.IJCWidgetTextRenderer;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.BindingUtils;
import com.im.ijc.widgets.abstractwidget.SupportedTypesBindFieldAcceptor;
import com.im.ijc.widgets.abstractwidget.WidgetSettingsWithRenderer;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.GenericWidgetFactory;

import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = IJCWidgetFactory.class)
public class WBDatePaneFactory extends GenericWidgetFactory<DateWidget> {
    /**
     * Id returned by getFactoryId.
     */
    private static final String FACTORY_ID = "datePaneWidgetFactory";

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor wcd) {
        // The descriptor is derived with new default settings, so a new widget carries no earlier
        // renderer state.
        return new WBDatePane(
            wcd.derive(
                CommonWidgetsUtils.createWidgetSettingsWithRenderer(
                    wcd.getFactoryId()
                )
            )
        );
    }

    @Override
    public String getDisplayName() {
        // This label also serves as the title of the rebind dialog in askRebind.
        return NbBundle.getMessage(WBDatePaneFactory.class, "LBL_WBDatePaneFactory");
    }

    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor desc) {
        // Stored settings are read back as text-renderer settings, matching the type that
        // createWidget sets up.
        WidgetSettingsWithRenderer<IJCWidgetTextRenderer> settings = getWidgetSettingsWithRenderer(
            IJCWidgetTextRenderer.class, 
            desc
        );
        return new WBDatePane(desc.derive(settings));
    }

    public Optional<DesignerHandleDescriptor> askRebind(
            DesignerHandleDescriptor dhd,
            List<? extends DFField> formBoundFields) {
        // The acceptor limits the fields offered for rebinding to those with
        // DFFieldDateCapability.
        SupportedTypesBindFieldAcceptor acc
                = new SupportedTypesBindFieldAcceptor(
                        Collections.singletonList(DFFieldDateCapability.class));
        return BindingUtils.askRebind(dhd, formBoundFields, acc, null, getDisplayName());
    }

}
