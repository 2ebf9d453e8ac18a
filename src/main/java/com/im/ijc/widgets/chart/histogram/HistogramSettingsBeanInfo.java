/*
 * Exposes the histogram-specific settings of HistogramSettings as bean properties, in addition to
 * those the chart base class describes.
 */
package com.im.ijc.widgets.chart.histogram;

import com.im.ijc.widgets.chart.XYChartSettingsBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

public class HistogramSettingsBeanInfo extends XYChartSettingsBeanInfo {

    private static final String[] PROPS =
            new String[]{
                HistogramSettings.PROP_BOUND_FIELD,
                HistogramSettings.PROP_NUMBER_OF_BINS,
                HistogramSettings.PROP_START_VALUE,
                HistogramSettings.PROP_STEP,};

    @Override
    protected void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException {
        super.addPropertyDescriptors(list);
        // Descriptors are appended in PROPS order after the inherited ones: bound field, number of
        // bins, start value, step.
        for (String prop : PROPS) {
            list.add(createProperty(prop, HistogramSettings.class, true));
        }
    }
}
