/*
 * Describes XYChartSettings to JavaBeans introspection. It first lets ChartSettingsBeanInfo add
 * its descriptors, then appends one descriptor per name in PROPS, each built by createProperty
 * against XYChartSettings with the flag true. The list covers the axis labels, tick units, the
 * y-axis bounds and the category field; the x-axis bounds, inversion and log-scale properties are
 * not listed.
 */
package com.im.ijc.widgets.chart;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class XYChartSettingsBeanInfo extends ChartSettingsBeanInfo {

  /**
   * Capitalizing turns "xAxisLabel" into "XAxisLabel", matching the getter getXAxisLabel, while
   * the category field keeps its lower-case name. Descriptors are appended in this order.
   */
  private static final String[] PROPS = {
      StringUtils.capitalize(XYChartSettings.PROP_X_AXIS_LABEL),
      StringUtils.capitalize(XYChartSettings.PROP_Y_AXIS_LABEL),
      StringUtils.capitalize(XYChartSettings.PROP_X_TICK_UNIT),
      StringUtils.capitalize(XYChartSettings.PROP_Y_TICK_UNIT),
      StringUtils.capitalize(XYChartSettings.PROP_Y_AXIS_END),
      StringUtils.capitalize(XYChartSettings.PROP_Y_AXIS_START),
      XYChartSettings.PROP_CATEGORY_FIELD,
  };

  @Override
  protected void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException {
    super.addPropertyDescriptors(list);
    for (String prop : PROPS) {
      list.add(createProperty(prop, XYChartSettings.class, true));
    }
  }

}
