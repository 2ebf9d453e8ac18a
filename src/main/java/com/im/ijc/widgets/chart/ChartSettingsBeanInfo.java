/*
 * Adds bean property descriptors for the three chart settings after those of the common widget
 * settings, and makes only the maximum rows limit group-editable.
 */
package com.im.ijc.widgets.chart;

import com.im.ijc.widgets.abstractwidget.CommonWidgetSettingsBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

/**
 * BeanInfo for {@link ChartSettings}.
 */
public class ChartSettingsBeanInfo extends CommonWidgetSettingsBeanInfo {

    private static final String[] PROPS = {
        ChartSettings.PROP_MAXIMUM_ROWS_LIMIT,
        ChartSettings.PROP_FOREGROUND_DATASET_TYPE,
        ChartSettings.PROP_BACKGROUND_DATASET_TYPE
    };

    @Override
    protected void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException {
        // super runs first, so the common descriptors come before the chart ones in the list.
        super.addPropertyDescriptors(list);

        for (String prop : PROPS) {
            PropertyDescriptor pd = createProperty(prop, ChartSettings.class, true);
            
            if (ChartSettings.PROP_MAXIMUM_ROWS_LIMIT.equals(prop)) {
                pd = makeGroupEditable(pd);
            }
            list.add(pd);
        }
    }
}
