package com.im.ijc.widgets.abstractwidget;

/**
 * Bean info of {@link WidgetSettings}.
 */
public class WidgetSettingsBeanInfo extends CommonWidgetSettingsBeanInfo {
    
}
