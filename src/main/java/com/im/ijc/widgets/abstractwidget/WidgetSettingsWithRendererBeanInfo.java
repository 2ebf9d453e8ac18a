/*
 * Extends the common settings bean info with one more property, renderer, for
 * WidgetSettingsWithRenderer.
 */
package com.im.ijc.widgets.abstractwidget;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

/**
 * Bean info of {@link WidgetSettingsWithRenderer}, adds the hidden renderer property.
 */
public class WidgetSettingsWithRendererBeanInfo extends CommonWidgetSettingsBeanInfo {

    @Override
    protected void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException {
        // The inherited descriptors are added first, so renderer is placed after them in the list.
        super.addPropertyDescriptors(list);
        list.add(createProperty("renderer", WidgetSettingsWithRenderer.class, true));
    }
}
