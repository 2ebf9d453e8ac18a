/*
 * Registers, through the NetBeans lookup, a factory for text-box widgets on forms. createWidget
 * builds a new designer handle from default renderer-backed settings keyed by the descriptor's
 * factory id. restoreWidget rebuilds a handle from the text-renderer settings already saved in the
 * descriptor. askRebind opens a rebind prompt titled with the factory's display name, offering
 * only fields that have one of six value capabilities.
 */
package com.im.ijc.widgets.text;

import com.chemaxon.ijc.form.api.TextBoxWidget;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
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

import java.util.List;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = IJCWidgetFactory.class)
public class WBTextFieldFactory extends GenericWidgetFactory<TextBoxWidget>{
	/**
	 * Returned by getFactoryId; createWidget also reads the descriptor's own factory id to key the
	 * default settings.
	 */
	private static final String FACTORY_ID = "textFieldWidgetFactory";

	@Override
	public String getFactoryId() {
		return FACTORY_ID;
	}

	@Override
	public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor descriptor) {
		return new WBTextField(descriptor.derive(CommonWidgetsUtils.createWidgetSettingsWithRenderer(descriptor.getFactoryId())));
	}

	@Override
	public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor descriptor) {
		// The settings are read as typed to IJCWidgetTextRenderer, so a restored text field gets
		// back a text renderer rather than the generic renderer type.
		WidgetSettingsWithRenderer<IJCWidgetTextRenderer> settings=
				getWidgetSettingsWithRenderer(IJCWidgetTextRenderer.class, descriptor);
		return new WBTextField(descriptor.derive(settings));
	}

	@Override
	public String getDisplayName() {
		// The same label is passed by askRebind as the title of the rebind prompt, so changing the
		// bundle key changes both places.
		return NbBundle.getMessage(WBTextFieldFactory.class, "LBL_WBTextFieldFactory");
	}
    
	public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor
			, List<? extends DFField> formBoundFields) {
		// Only fields with one of these six capabilities are offered for binding; a field that has
		// none of them, such as a structure-only field, cannot be chosen.
		SupportedTypesBindFieldAcceptor acc = 
				new SupportedTypesBindFieldAcceptor(ImmutableList.of(
						DFFieldBooleanCapability.class
						, DFFieldDateCapability.class
						, DFFieldFloatCapability.class
						, DFFieldIntegerCapability.class
						, DFFieldTextCapability.class
						, DFFieldCalcCapability.class
					));
		// The prompt and field filtering are delegated to BindingUtils; the null argument is
		// passed through unchanged.
		return BindingUtils.askRebind(descriptor, formBoundFields, acc, null, getDisplayName() );
	}
}
