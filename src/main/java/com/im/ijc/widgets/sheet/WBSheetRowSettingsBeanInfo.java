/*
 * Describes the three editable properties of one sheet row (renderer, title and height) so that a
 * property sheet can show and edit them. Each descriptor binds a property name to getter and
 * setter methods of WBSheetRowSettings and takes its display text from the resource bundle. The
 * array slots come from three index constants, and the array length of 3 matches them. The
 * renderer gets a custom property editor, and title and height get a null default with bundle text
 * to show while they are null.
 */
package com.im.ijc.widgets.sheet;

import com.im.commons.ui.beans.BeanUtils;
import com.im.ijc.widgets.table.settings.RendererPropertyEditor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * A Java bean of a single sheet row for showing its properties in the Netbeans Properties
 * Window
 */
public class WBSheetRowSettingsBeanInfo extends SimpleBeanInfo {

    private static final Logger LOG = Logger.getLogger(WBSheetRowSettingsBeanInfo.class.getName());

    /**
     * Indexes chain from 0, so the renderer, title and height descriptors take slots 0, 1 and 2 of
     * the returned array.
     */
    private static final int PROPERTY_renderer = 0;

    private static final int PROPERTY_title = PROPERTY_renderer + 1;

    private static final int PROPERTY_height = PROPERTY_title + 1;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Sized for the three PROPERTY_ indexes, so adding a property means raising this size and
        // adding a chained constant.
        PropertyDescriptor[] properties = new PropertyDescriptor[3];
        try {
            properties[PROPERTY_renderer] = new PropertyDescriptor("renderer", WBSheetRowSettings.class,
                    "getRenderer", "setRenderer");
            properties[PROPERTY_renderer].setDisplayName(
                    NbBundle.getMessage(WBSheetRowSettingsBeanInfo.class, "NAME_Renderer"));
            // The renderer value is edited through RendererPropertyEditor instead of a default
            // text editor.
            properties[PROPERTY_renderer].setPropertyEditorClass(RendererPropertyEditor.class);

            properties[PROPERTY_title] = new PropertyDescriptor("title", WBSheetRowSettings.class,
                    "getTitle", "setTitle");
            properties[PROPERTY_title].setDisplayName(
                    NbBundle.getMessage(WBSheetRowSettingsBeanInfo.class, "NAME_Title"));
            // Marks the title as a property that widgets have in common, through a named
            // descriptor attribute.
            properties[PROPERTY_title].setValue("commonWidgetProperty", Boolean.TRUE);

            properties[PROPERTY_height] = new PropertyDescriptor("height", WBSheetRowSettings.class, "getHeight", "setHeight");
            properties[PROPERTY_height].setDisplayName(NbBundle.getMessage(WBSheetRowSettingsBeanInfo.class, "NAME_Height"));
        } catch (IntrospectionException e) {
            // A failed introspection is only logged, and the method goes on to the steps below.
            LOG.log(Level.INFO, null, e);
        }

        // Title and height may be null, and nullValueText gives the bundle text shown in that case
        // in place of an empty value.
        properties[PROPERTY_title].setValue("defaultNodePropertyValue", BeanUtils.DEFAULT_NODE_PROPERTY_VALUE_NULL);
        properties[PROPERTY_title].setValue("nullValueText", NbBundle.getMessage(
                WBSheetRowSettingsBeanInfo.class, "TXT_Title_Default"));

        properties[PROPERTY_height].setValue("defaultNodePropertyValue", BeanUtils.DEFAULT_NODE_PROPERTY_VALUE_NULL);
        properties[PROPERTY_height].setValue("nullValueText", NbBundle.getMessage(
                WBSheetRowSettingsBeanInfo.class, "TXT_Height_Default"));
        properties[PROPERTY_height].setShortDescription(NbBundle.getMessage(
                WBSheetRowSettingsBeanInfo.class, "DESC_Height"));
        return properties;
    }
}
