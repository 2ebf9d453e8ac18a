/*
 * Describes the bean properties of OutlineSettings by taking the inherited property descriptors,
 * dropping toolTip, and appending descriptors for columns, groupColumns and treeColumnWidth.
 */
package com.im.ijc.widgets.outline;

import com.im.ijc.widgets.abstractwidget.CommonWidgetSettingsBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

public class OutlineSettingsBeanInfo extends CommonWidgetSettingsBeanInfo {

    private static final String PROP_COLUMNS = "columns";
    private static final String PROP_GROUP_COLUMNS = "groupColumns";
    private static final String PROP_TREE_COLUMN_WIDTH = "treeColumnWidth";
    private static final String[] PROPS = new String[]{
        PROP_COLUMNS,
        PROP_GROUP_COLUMNS,
        PROP_TREE_COLUMN_WIDTH
    };

    @Override
    protected void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException {
        super.addPropertyDescriptors(list);
        // toolTip is removed before the outline properties are added, so this BeanInfo does not
        // expose it for outline settings.
        removePropertyDescriptors(list, new String[]{"toolTip"});
        for (String prop : PROPS) {
            list.add(createProperty(prop, OutlineSettings.class, true));
        }
    }

}
