/*
 * Registers, through the NetBeans ServiceProvider lookup annotation, the factory that creates and
 * restores text area widgets under the id textAreaWidgetFactory. New widgets get fresh settings
 * with a renderer made for the descriptor's factory id. Restored widgets read their settings back
 * from the descriptor with IJCWidgetTextRenderer as the renderer type. askRebind hands rebinding
 * to BindingUtils with an acceptor limited to fields offering the text capability.
 */
package com.im.ijc.widgets.text;

import com.chemaxon.ijc.form.api.TextAreaWidget;
import com.google.common.base.Optional;
import com.im.df.api.capabilities.DFFieldTextCapability;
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
public class WBTextAreaFactory extends GenericWidgetFactory<TextAreaWidget> {

    private static final String FACTORY_ID = "textAreaWidgetFactory";

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor descriptor) {
        // Settings are created from the descriptor's own factory id, and derive gives the
        // descriptor that the new widget is built with.
        return new WBTextArea(
                descriptor.derive(
                        CommonWidgetsUtils.createWidgetSettingsWithRenderer(descriptor.getFactoryId())));
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(WBTextAreaFactory.class, "LBL_WBTextAreaFactory");
    }

    /**
     * Restores the widget described by the given descriptor.
     *
     * @param descriptor descriptor of the widget to restore
     * @return restored widget
     */
    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor descriptor) {
        // Settings are read with IJCWidgetTextRenderer as the renderer type before deriving the
        // descriptor for the restored widget.
        WidgetSettingsWithRenderer<IJCWidgetTextRenderer> settings = getWidgetSettingsWithRenderer(IJCWidgetTextRenderer.class, descriptor);
        return new WBTextArea(
                descriptor.derive(settings));
    }

    public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor, List<? extends DFField> formBoundFields) {
        // Only fields offering DFFieldTextCapability pass this acceptor; the singleton list keeps
        // the accepted capability set to exactly that one.
        SupportedTypesBindFieldAcceptor acc = new SupportedTypesBindFieldAcceptor(
                Collections.singletonList(DFFieldTextCapability.class));
        // The result is the Optional descriptor returned by BindingUtils.askRebind, which also
        // receives the widget display name.
        return BindingUtils.askRebind(descriptor, formBoundFields, acc, null, getDisplayName());
    }

}
