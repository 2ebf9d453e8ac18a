/*
 * Lets a property sheet pick which registered table cell renderer a field uses. attachEnv must run
 * first: when exactly one FieldSettingsNode is edited, it loads the field's renderers, binds each
 * to the field and classifier, and fills parallel arrays of instances and bean display names that
 * serve as the tags. setAsText maps a chosen name back to its instance. setValue stores the
 * instance in the slot of the same name and schedules the node to rebuild its renderer properties.
 */
package com.im.ijc.widgets.table.settings;

import com.google.common.collect.Iterables;
import com.im.df.api.ddl.DFField;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.widgets.table.FieldSettingsNode;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyEditorSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import org.openide.explorer.propertysheet.ExPropertyEditor;
import org.openide.explorer.propertysheet.PropertyEnv;

/**
 * PropertyEditor for selecting table cell renderers in bean property sheet
 *
 */
public class RendererPropertyEditor extends PropertyEditorSupport implements ExPropertyEditor {

    private static final Logger LOG = Logger.getLogger(RendererPropertyEditor.class.getName());
    private FieldSettingsNode fieldNode;

    /**
     * Gives null for a null bean, the BeanInfo display name normally, and the class string if
     * introspection fails.
     */
    private static String findDisplayName(Object bean) {
        if (bean == null) {
            return null;
        }
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
            return beanInfo.getBeanDescriptor().getDisplayName();
        } catch (IntrospectionException ex) {
            LOG.log(Level.INFO, null, ex);
            return bean.getClass().toString();
        }
    }
    /**
     * values and textValues are parallel: index i of one names index i of the other, and both stay
     * empty until attachEnv finds a node.
     */
    private TableCellRenderer[] values = new TableCellRenderer[0];
    private String[] textValues = new String[0];

    private void setFieldAndClassifier(DFField field, CFClassifier classifier) {
        Iterable<IJCWidgetTableCellRenderer> allRenderers =
            RenderersRegistry.getDefault().findTableCellRenderers(field);
        for (TableCellRenderer renderer : allRenderers) {
            // Every renderer is bound to the field and classifier before being offered, not just
            // the one that ends up chosen.
            RenderersRegistry.bindRenderer(renderer, field, null, null, classifier, -1);
        }
        //TODO perhaps should show only renderers that can be safely applied based on field identifier and its settings
        values = Iterables.<TableCellRenderer>toArray(allRenderers, TableCellRenderer.class);
        textValues  = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            textValues[i] = findDisplayName(values[i]);
        }
    }

    @Override
    public void setValue(Object value) {
        // Putting the incoming instance into the slot with the same name means a later setAsText
        // with that name returns this instance rather than the registry's.
        String name = findDisplayName(value);
        if (name != null) {
            for (int i = 0; i < textValues.length; i++) {
                if (textValues[i].equals(name)) {
                    values[i] = (TableCellRenderer) value;
                }
            }

        }
        super.setValue(value);
        if (fieldNode != null) {
            // Rebuilding the node's properties is deferred to a later event so it does not run
            // inside the current property change.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    fieldNode.replaceRendererProps();
                }
            });
        }
    }

    @Override
    public String[] getTags() {
        return textValues;
    }

    @Override
    public void setAsText(String s) {
        // With zero or one choice there is nothing to switch to, so text input is ignored.
        if (textValues.length <= 1) {
            return;
        }
        for (int i = 0; i < textValues.length; i++) {
            if (textValues[i].equals(s)) {
                // Returns early when the current value already has this name, which avoids a
                // redundant setValue and property rebuild.
                if (textValues[i].equals(findDisplayName(getValue()))) {
                    //no need to set value as renderer is already the same
                    return;
                }
                setValue(values[i]);
            }
        }
    }

    @Override
    public String getAsText() {
        Object value = getValue();
        if (value != null) {
            // Matches by class rather than display name, so the first entry of the same class
            // wins; a null value or no match gives "??".
            String rend = value.getClass().toString();
            for (int i = 0; i < values.length; i++) {
                if (values[i].getClass().toString().equals(rend)) {
                    return textValues[i];
                }
            }
        }

        return "??";
    }

    @Override
    public void attachEnv(PropertyEnv env) {
        // Cleared so an environment with several beans or a non-node bean does not reuse an
        // earlier node, though the arrays keep their previous contents.
        fieldNode = null;
        Object[] beans = env.getBeans();
        if (beans.length == 1 && beans[0] instanceof FieldSettingsNode) {
            fieldNode = (FieldSettingsNode)beans[0];
            setFieldAndClassifier(fieldNode.getField(), fieldNode.getClassifier());
        }
    }
}
