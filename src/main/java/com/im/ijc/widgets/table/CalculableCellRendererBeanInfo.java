/*
 * Describes the calculable cell renderer as a JavaBean with a localized display name and no
 * exposed properties.
 */
package com.im.ijc.widgets.table;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.openide.util.NbBundle;

public class CalculableCellRendererBeanInfo extends SimpleBeanInfo {

    public CalculableCellRendererBeanInfo() {}

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // An empty array rather than null tells bean introspection that the renderer exposes no
        // properties, instead of letting them be discovered automatically.
        PropertyDescriptor[] arr = new PropertyDescriptor[0];
        return arr;
    }

    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor beanDescriptor = new BeanDescriptor(CalculableCellRenderer.class, null);
        beanDescriptor.setDisplayName(NbBundle.getMessage(CalculableCellRendererBeanInfo.class, "CalculableCellRendererBeanInfo.msg.displayName"));
        return beanDescriptor;
    }
}
