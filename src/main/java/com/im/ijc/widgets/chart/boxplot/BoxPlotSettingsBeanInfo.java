/*
 * Publishes the four box plot settings as bean properties, appended after the parent's descriptors
 * in the order of PROPS.
 */
package com.im.ijc.widgets.chart.boxplot;

import com.im.ijc.widgets.chart.ChartSettingsBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

public class BoxPlotSettingsBeanInfo extends ChartSettingsBeanInfo {

    /**
     * Each entry must match a getter and setter on BoxPlotSettings; for example, valueField pairs
     * with getValueField and setValueField.
     */
    private static final String[] PROPS = new String[]{
        BoxPlotSettings.PROP_VALUE_FIELD,
        BoxPlotSettings.PROP_CATEGORY_FIELD,
        BoxPlotSettings.PROP_VALUE_AXIS_SETTINGS,
        BoxPlotSettings.PROP_CATEGORY_AXIS_LABEL

    };

    @Override
    protected void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException {
        super.addPropertyDescriptors(list);
        for (String prop : PROPS) {
            PropertyDescriptor desc = createProperty(prop, BoxPlotSettings.class, true);
            list.add(desc);
        }
    }
}
