/*
 * Describes the scatter-plot settings to JavaBeans introspection by adding descriptors for its own
 * properties after those supplied by the XY chart superclass.
 */
package com.im.ijc.widgets.chart.scatter;

import com.im.ijc.widgets.chart.XYChartSettingsBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ScatterPlotSettingsBeanInfo extends XYChartSettingsBeanInfo {

    /**
     * Names handed to createProperty; StringUtils.capitalize turns e.g. "xAxisEnd" into "XAxisEnd"
     * before it is passed on.
     */
    private static final String[] PROPS = {
            "pointSize",
            "pointSizeRangeMinimum",
            "pointSizeRangeMaximum",
            "pointSizeValueRangeMinimum",
            "pointSizeValueRangeMaximum",
            "pointSizeField",
            "gradientField",
            "gradientRangeFrom",
            "gradientRangeTo",
            "gradientValueRangeFrom",
            "gradientValueRangeTo",
            StringUtils.capitalize("xAxisEnd"),
            StringUtils.capitalize("xAxisStart"),
            StringUtils.capitalize("xField"),
            StringUtils.capitalize("yField"),
    };

    /**
     * Handed to createBooleanProperty instead, for the properties read through is-getters such as
     * isShowToolTip.
     */
    private static final String[] BOOL_PROPS = {
            "showToolTip",
            "highlightPointsOnMouseOver",
            StringUtils.capitalize("xAxisInverted"),
            StringUtils.capitalize("yAxisInverted"),
            StringUtils.capitalize("xAxisLogScale"),
            StringUtils.capitalize("yAxisLogScale"),
            "pointSizeInverted",
            "pointSizeLogScale",
            "gradientLogScale"
    };

    @Override
    protected void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException {
        // Superclass descriptors come first, then PROPS, then BOOL_PROPS, each in array order.
        super.addPropertyDescriptors(list);
        for (String prop : PROPS) {
            list.add(createProperty(prop, ScatterPlotSettings.class, true));
        }
        for (String prop : BOOL_PROPS) {
            list.add(createBooleanProperty(prop, ScatterPlotSettings.class, true));
        }
    }
}
