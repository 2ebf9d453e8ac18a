/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui.beans;

import com.im.df.api.ddl.DFField;

import java.awt.BorderLayout;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.openide.explorer.propertysheet.PropertySheet;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Node;

public final class BeanUtils {

    private static final Logger LOG = Logger.getLogger(BeanUtils.class.getName());

    /**
     * Value of the descriptor attribute {@code "defaultNodePropertyValue"} that means "the default
     * value is null".
     */
    public static final Object DEFAULT_NODE_PROPERTY_VALUE_NULL = new Object() {
        @Override
        public String toString() {
            return "DEFAULT_NODE_PROPERTY_VALUE_NULL";
        }
    };

    private BeanUtils() {
    }

    /** A panel with a NetBeans property sheet over the nodes. */
    public static class PropertiesEditor extends JPanel {

        public PropertiesEditor(Node[] nodes) throws IntrospectionException {
            super(new BorderLayout());
            PropertySheet sheet = new PropertySheet();
            sheet.setNodes(nodes);
            add(sheet, BorderLayout.CENTER);
        }
    }

    /**
     * The node properties of the bean as NetBeans' {@link BeanNode} computes them from the
     * BeanInfo (plain, expert and hidden ones; descriptor attributes copied to the properties).
     */
    public static BeanNode.Descriptor computeProperties(Object bean, BeanInfo info) throws IntrospectionException {
        if (info == null) {
            throw new IntrospectionException("No bean info for " + bean);
        }
        return BeanNode.computeProperties(bean, info);
    }

    public static BeanInfo findBeanInfo(Object bean) {
        try {
            return Introspector.getBeanInfo(bean.getClass());
        } catch (IntrospectionException e) {
            LOG.log(Level.WARNING, "No bean info for " + bean, e);
            return null;
        }
    }

    /**
     * The UI customizer of the field: an instance of the customizer class named by the bean
     * descriptor of the field's class, or null when there is none.
     */
    public static JComponent findUICustomizer(DFField field) {
        BeanInfo bi = findBeanInfo(field);
        BeanDescriptor bd = bi == null ? null : bi.getBeanDescriptor();
        Class<?> cls = bd == null ? null : bd.getCustomizerClass();
        if (cls == null || !JComponent.class.isAssignableFrom(cls)) {
            return null;
        }
        try {
            JComponent c = (JComponent) cls.getDeclaredConstructor().newInstance();
            if (c instanceof java.beans.Customizer) {
                ((java.beans.Customizer) c).setObject(field);
            }
            return c;
        } catch (ReflectiveOperationException e) {
            LOG.log(Level.WARNING, "Cannot create customizer " + cls, e);
            return null;
        }
    }
}
