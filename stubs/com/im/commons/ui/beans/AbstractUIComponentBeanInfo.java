/* Stand-in for the host application's common UI library (not available): written from this project's callers. */
package com.im.commons.ui.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Base of the BeanInfos of UI settings beans. Subclasses add their descriptors in
 * {@link #addPropertyDescriptors(List)}.
 * <p>
 * Localized properties take their texts from the {@code Bundle} of the bean class's package, under
 * the keys {@code <BeanSimpleName>.<property>.displayName} and
 * {@code <BeanSimpleName>.<property>.shortDescription}. A missing display name falls back to the
 * property name; a missing short description is left unset.
 */
public abstract class AbstractUIComponentBeanInfo extends SimpleBeanInfo {

    private static final Logger LOG = Logger.getLogger(AbstractUIComponentBeanInfo.class.getName());

    /** Descriptor attribute set by {@link #makeGroupEditable(PropertyDescriptor)}. */
    public static final String GROUP_EDITABLE = "groupEditable";

    /** Properties shared by several UI beans; their texts are fixed here. */
    public enum StandardProps {
        FONT("font", "Font", "Font of the text"),
        HORIZONTAL_ALIGNMENT("horizontalAlignment", "Horizontal alignment", "Horizontal alignment of the content"),
        VERTICAL_ALIGNMENT("verticalAlignment", "Vertical alignment", "Vertical alignment of the content"),
        DOCUMENT_ALIGNMENT("documentAlignment", "Alignment", "Alignment of the text");

        public final String propName;
        public final String displayName;
        public final String shortDescription;

        StandardProps(String propName, String displayName, String shortDescription) {
            this.propName = propName;
            this.displayName = displayName;
            this.shortDescription = shortDescription;
        }
    }

    private final Class<?> beanClass;
    private final String displayName;

    protected AbstractUIComponentBeanInfo(Class<?> beanClass, String displayName) {
        this.beanClass = beanClass;
        this.displayName = displayName;
    }

    protected abstract void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException;

    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(beanClass);
        bd.setDisplayName(displayName);
        return bd;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        List<PropertyDescriptor> list = new ArrayList<>();
        try {
            addPropertyDescriptors(list);
        } catch (IntrospectionException e) {
            LOG.log(Level.WARNING, "Cannot build property descriptors of " + beanClass, e);
            return null;
        }
        return list.toArray(new PropertyDescriptor[0]);
    }

    /** A descriptor of one of the {@link StandardProps} of this BeanInfo's bean class. */
    protected PropertyDescriptor createStandardProperty(StandardProps prop) throws IntrospectionException {
        PropertyDescriptor pd = new PropertyDescriptor(prop.propName, beanClass);
        pd.setDisplayName(prop.displayName);
        pd.setShortDescription(prop.shortDescription);
        return pd;
    }

    /** Removes the descriptors with the given property names from the list. */
    protected static void removePropertyDescriptors(List<PropertyDescriptor> list, String[] names) {
        List<String> remove = java.util.Arrays.asList(names);
        list.removeIf(pd -> remove.contains(pd.getName()));
    }

    /** Marks the property as editable for a group of beans at once. */
    protected static PropertyDescriptor makeGroupEditable(PropertyDescriptor pd) {
        pd.setValue(GROUP_EDITABLE, Boolean.TRUE);
        return pd;
    }

    /** A plain descriptor: its display name is the property name. */
    public static PropertyDescriptor createProperty(String name, Class<?> beanClass, boolean hidden) throws IntrospectionException {
        PropertyDescriptor pd = new PropertyDescriptor(name, beanClass);
        pd.setHidden(hidden);
        return pd;
    }

    /** A plain descriptor of a boolean property read by {@code is<Name>} and written by {@code set<Name>}. */
    public static PropertyDescriptor createBooleanProperty(String name, Class<?> beanClass, boolean hidden) throws IntrospectionException {
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        PropertyDescriptor pd = new PropertyDescriptor(name, beanClass, "is" + cap, "set" + cap);
        pd.setHidden(hidden);
        return pd;
    }

    public static PropertyDescriptor createLocalizedProperty(String name, Class<?> beanClass, boolean hidden) throws IntrospectionException {
        return createLocalizedProperty(name, beanClass, hidden, false, false);
    }

    public static PropertyDescriptor createLocalizedProperty(String name, Class<?> beanClass, boolean hidden, boolean preferred) throws IntrospectionException {
        return createLocalizedProperty(name, beanClass, hidden, preferred, false);
    }

    /** A descriptor whose texts come from the bean class's bundle (see the class comment). */
    public static PropertyDescriptor createLocalizedProperty(String name, Class<?> beanClass, boolean hidden, boolean preferred, boolean expert) throws IntrospectionException {
        PropertyDescriptor pd = createProperty(name, beanClass, hidden);
        pd.setPreferred(preferred);
        pd.setExpert(expert);
        String prefix = beanClass.getSimpleName() + "." + name;
        ResourceBundle bundle = findBundle(beanClass);
        if (bundle != null && bundle.containsKey(prefix + ".displayName")) {
            pd.setDisplayName(bundle.getString(prefix + ".displayName"));
        }
        if (bundle != null && bundle.containsKey(prefix + ".shortDescription")) {
            pd.setShortDescription(bundle.getString(prefix + ".shortDescription"));
        }
        return pd;
    }

    private static ResourceBundle findBundle(Class<?> beanClass) {
        try {
            return NbBundle.getBundle(beanClass);
        } catch (MissingResourceException e) {
            LOG.log(Level.FINE, "No bundle for " + beanClass, e);
            return null;
        }
    }
}
