/*
 * Describes the three properties that all widget settings share (name, border and tooltip) to
 * JavaBeans introspection. Each is looked up on CommonWidgetSettings itself, so subclass bean
 * infos that pass their own class still get these descriptors, with custom editors for border and
 * tooltip.
 */
package com.im.ijc.widgets.abstractwidget;

import com.im.commons.ui.beans.AbstractUIComponentBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

import org.openide.util.NbBundle;

/** The {@link java.beans.BeanInfo} for {@link CommonWidgetSettings}. 
 */
public abstract class CommonWidgetSettingsBeanInfo extends AbstractUIComponentBeanInfo {

  protected CommonWidgetSettingsBeanInfo() {
    this(CommonWidgetSettings.class);
  }

	/**
	 * Only the bean class changes here; the display name is still read from the
	 * CommonWidgetSettings bundle.
	 */
	protected CommonWidgetSettingsBeanInfo(Class<?> clz) {
		super((Class) clz, NbBundle.getMessage(CommonWidgetSettings.class, "CommonWidgetSettings.DisplayName"));
	}

        /**
         * Here the display-name key is looked up in the bundle next to clz, so a subclass can give
         * its own name.
         */
        protected CommonWidgetSettingsBeanInfo(Class<?> clz, String beanDisplayNameBundleKey) {
		super((Class) clz, NbBundle.getMessage(clz, beanDisplayNameBundleKey));
	}
        
	@Override
	protected void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException {
            
            // 'Name' property of all Widgets
            PropertyDescriptor namePD = createLocalizedProperty(CommonWidgetSettings.PROP_NAME, CommonWidgetSettings.class, false);
            list.add(namePD);

            // 'Border' property 
            PropertyDescriptor borderPD = createLocalizedProperty(CommonWidgetSettings.PROP_BORDER, CommonWidgetSettings.class, false);
            borderPD.setPropertyEditorClass(WidgetBorderPropertyEditor.class);
            // Only the border descriptor gets a default value and the common-widget flag; the
            // tooltip one below gets just an editor.
            borderPD.setValue("defaultNodePropertyValue", new WidgetBorder());
            borderPD.setValue("commonWidgetProperty", Boolean.TRUE);
            list.add(borderPD);


            // Add Tooltip property
            PropertyDescriptor toolTipFieldPD = createLocalizedProperty(CommonWidgetSettings.PROP_TOOLTIP, CommonWidgetSettings.class, false);
            toolTipFieldPD.setPropertyEditorClass(WidgetToolTipPropertyEditor.class);
            list.add(toolTipFieldPD);
	}
}
