/*
 * Builds the property list for sheet settings from the common widget properties. It drops toolTip
 * and adds rowHeaderWidth and rows, both read from WBSheetSettings.
 */
package com.im.ijc.widgets.sheet;

import com.im.ijc.widgets.abstractwidget.CommonWidgetSettingsBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

/**
 * A Java bean of WBSheetSettings for showing its properties in the Netbeans Properties
 * Window
 */
public class WBSheetSettingsBeanInfo extends CommonWidgetSettingsBeanInfo {

    @Override
    protected void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException {
        // The inherited descriptors must be in the list before toolTip can be removed from it.
        super.addPropertyDescriptors(list);
        removePropertyDescriptors(list, new String[]{"toolTip"});
        list.add(createProperty("rowHeaderWidth", WBSheetSettings.class, true));
        list.add(createProperty("rows", WBSheetSettings.class, true));
    }
}
