/*
 * Exposes radar chart settings as bean properties: it adds one descriptor for each name in PROPS
 * to the superclass descriptors, then adds a boolean one for axis tick visibility.
 */
package com.im.ijc.widgets.chart.radar;

import com.im.ijc.widgets.chart.ChartSettingsBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

public class RadarChartSettingsBeanInfo extends ChartSettingsBeanInfo {
    
    /**
     * Axis tick visibility is left out of this list because it is added below as a boolean
     * property.
     */
    private static final String[] PROPS = new String[]{
        RadarChartSettings.PROP_FIELDS,
        RadarChartSettings.PROP_ORIGINS,
        RadarChartSettings.PROP_MAX_VALUES,
        RadarChartSettings.PROP_FIELD_NAMES,
        RadarChartSettings.PROP_LEGEND_FIELD,
        RadarChartSettings.PROP_WEB_FILLED,
        RadarChartSettings.PROP_LINE_WIDTH};
    
    @Override
    protected void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException {
        super.addPropertyDescriptors(list);
        for (String prop : PROPS) {
            list.add(createProperty(prop, RadarChartSettings.class, true));
        }
        // Registered through createBooleanProperty, which matches its isAxisTickVisible getter.
        list.add(createBooleanProperty(RadarChartSettings.PROP_AXIS_TICK_VISIBLE, RadarChartSettings.class, true));
    }
    
}
