/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.Enumeration;
import java.util.List;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

/**
 * A node showing the bean properties of several beans: one property set per bean, built from the
 * bean's {@link BeanInfo}; hidden properties are left out.
 */
public class MultiBeanNode<T> extends AbstractNode {

    private final List<T> beans;

    public MultiBeanNode(List<T> beans) {
        this(null, beans);
    }

    @SuppressWarnings("unchecked")
    public MultiBeanNode(String name, Iterable<?> beans) {
        super(Children.LEAF);
        this.beans = (List<T>) ImmutableList.copyOf(Lists.newArrayList(beans));
        if (name != null) {
            setName(name);
        }
    }

    public List<T> getBeans() {
        return beans;
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        int index = 0;
        for (T bean : beans) {
            BeanInfo bi = BeanUtils.findBeanInfo(bean);
            if (bi == null) {
                continue;
            }
            Sheet.Set set = index == 0 ? sheet.get(Sheet.PROPERTIES) : new Sheet.Set();
            if (index > 0) {
                set.setName("bean" + index);
                set.setDisplayName(bi.getBeanDescriptor().getDisplayName());
                sheet.put(set);
            }
            index++;
            for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
                if (pd.isHidden() || pd.getReadMethod() == null || "class".equals(pd.getName())) {
                    continue;
                }
                set.put(createProperty(bean, pd));
            }
        }
        return sheet;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Node.Property<?> createProperty(Object bean, PropertyDescriptor pd) {
        PropertySupport.Reflection p = new PropertySupport.Reflection(bean, pd.getPropertyType(), pd.getReadMethod(), pd.getWriteMethod());
        p.setName(pd.getName());
        p.setDisplayName(pd.getDisplayName());
        p.setShortDescription(pd.getShortDescription());
        if (pd.getPropertyEditorClass() != null) {
            p.setPropertyEditorClass(pd.getPropertyEditorClass());
        }
        for (Enumeration<String> e = pd.attributeNames(); e.hasMoreElements();) {
            String attr = e.nextElement();
            p.setValue(attr, pd.getValue(attr));
        }
        return p;
    }
}
