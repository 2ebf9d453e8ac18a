/*
 * Describes OutlineColumnSettings as a bean for property-sheet editing, under a display name read
 * from the resource bundle. addPropertyDescriptors registers title, width, field, renderer,
 * aggregate function and visibility, in that order.
 */
package com.im.ijc.widgets.outline;

import com.im.commons.ui.beans.AbstractUIComponentBeanInfo;
import com.im.ijc.widgets.table.settings.RendererPropertyEditor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * BeanInfo for {@link OutlineColumnSettings}
 *
 */
public class OutlineColumnSettingsBeanInfo extends AbstractUIComponentBeanInfo {

    //~ Static fields/initializers ---------------------------------------------

    private static final String PROP_FIELD = "field";
    /**
     * Each name must match a getter/setter pair on OutlineColumnSettings by bean convention, e.g.
     * "title" maps to getTitle/setTitle.
     */
    private static final String PROP_TITLE = "title";
    private static final String PROP_RENDERER = "renderer";
    private static final String PROP_VISIBLE = "visible";
    private static final String PROP_WIDTH = "width";
    private static final String PROP_AGGREGATE_FUNCTION = "aggregateFunction";

    //~ Constructors -----------------------------------------------------------

    public OutlineColumnSettingsBeanInfo() {
        super(
                OutlineColumnSettings.class,
                NbBundle.getMessage(
                        OutlineColumnSettingsBeanInfo.class,
                        "OutlineColumnSettingsBeanInfo.displayName"));
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    protected void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException {
        String[] nonBooleanProperties = new String[]{
            PROP_TITLE,
            PROP_WIDTH
        };

        for (String name : nonBooleanProperties) {
            list.add(createProperty(name, OutlineColumnSettings.class, false));
        }

        // Unlike the other properties, field is created with the last flag set to true.
        list.add(createProperty(PROP_FIELD, OutlineColumnSettings.class, true));

        PropertyDescriptor rendererProp = createProperty(
                PROP_RENDERER,
                OutlineColumnSettings.class,
                false);

        // Renderer values are TableCellRenderer objects, so they need this custom editor.
        rendererProp.setPropertyEditorClass(RendererPropertyEditor.class);
        list.add(rendererProp);

        // This property edits the string id held by the column, not the resolved AggregateFunction
        // object.
        PropertyDescriptor aggregationProp = createProperty(PROP_AGGREGATE_FUNCTION, OutlineColumnSettings.class, false);
        aggregationProp.setPropertyEditorClass(
                AggregateFunctionPropertyEditor.class);
        list.add(aggregationProp);

        // Visibility uses the boolean variant because its getter is isVisible rather than
        // getVisible.
        list.add(
                createBooleanProperty(
                PROP_VISIBLE,
                OutlineColumnSettings.class,
                false));
    }
}
