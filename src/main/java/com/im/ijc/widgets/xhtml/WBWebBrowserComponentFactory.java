/*
 * Registers, through the NetBeans lookup, a factory for web-browser widgets on forms. createWidget
 * builds a new designer handle from default renderer-backed settings keyed by the descriptor's
 * factory id. restoreWidget rebuilds a handle from previously saved settings, typed to the generic
 * widget renderer. askRebind opens a rebind prompt titled with the display name, restricted to
 * URL, MIME-type, text and text-array fields.
 */
package com.im.ijc.widgets.xhtml;

import com.chemaxon.ijc.form.api.WebBrowserWidget;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.im.df.api.capabilities.DFFieldMimeTypeCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.renderers.IJCWidgetRenderer;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.BindingUtils;
import com.im.ijc.widgets.abstractwidget.SupportedTypesBindFieldAcceptor;
import com.im.ijc.widgets.abstractwidget.WidgetSettingsWithRenderer;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.GenericWidgetFactory;

import java.util.List;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = IJCWidgetFactory.class)
public class WBWebBrowserComponentFactory extends GenericWidgetFactory<WebBrowserWidget> {

	/**
	 * Identifies this factory through getFactoryId; keep it distinct from the text field factory's
	 * id.
	 */
	private static final String FACTORY_ID = "webBrowserWidgetFactory";

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor descriptor) {
        // A fresh widget gets default renderer settings keyed by the descriptor's factory id, not
        // by FACTORY_ID directly.
        return new WBWebBrowserComponent( descriptor.derive(CommonWidgetsUtils.createWidgetSettingsWithRenderer(descriptor.getFactoryId())) );
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(WBWebBrowserComponentFactory.class, "LBL_WBWebBrowserComponentFactory");
    }

    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor descriptor) {
		// Unlike the text field factory, settings here are typed to the base IJCWidgetRenderer, so
		// any renderer subtype stored in the descriptor is accepted.
		WidgetSettingsWithRenderer<IJCWidgetRenderer> settings=
				getWidgetSettingsWithRenderer(IJCWidgetRenderer.class, descriptor);
        return new WBWebBrowserComponent( descriptor.derive(settings) );
    }

	public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor
			, List<? extends DFField> formBoundFields ) {
		// Fields lacking all four of these capabilities are filtered out of the rebind choice.
		SupportedTypesBindFieldAcceptor acc = 
				new SupportedTypesBindFieldAcceptor(ImmutableList.of(
						DFFieldURLCapability.class
						, DFFieldMimeTypeCapability.class
						, DFFieldTextCapability.class
						, DFFieldTextArrayCapability.class
					));
		// Reuses getDisplayName as the prompt title; the null argument is passed through
		// unchanged.
		return BindingUtils.askRebind(descriptor, formBoundFields, acc, null, getDisplayName() );
	}
}
