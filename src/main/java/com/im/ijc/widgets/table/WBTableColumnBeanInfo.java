/*
 * Describes the editable properties of WBTableColumn to JavaBeans introspection.
 * getPropertyDescriptors fills a seven-slot array, indexed by the PROPERTY_ constants, with
 * descriptors that carry localized names and descriptions, custom property editors and extra named
 * attributes. The descriptors are built inside a try block, and an IntrospectionException there is
 * only logged. After that block, null handling for the header title is added, and five descriptors
 * get the "commonWidgetProperty" flag. getBeanDescriptor reports WBTableColumn with no customizer
 * class.
 */
package com.im.ijc.widgets.table;

import com.im.commons.ui.Fonts;
import com.im.commons.ui.beans.AbstractUIComponentBeanInfo;
import com.im.commons.ui.beans.BeanUtils;
import com.im.commons.ui.beans.StringOrNullEditor;
import com.im.ijc.widgets.abstractwidget.WidgetToolTipPropertyEditor;
import com.im.ijc.widgets.table.settings.RendererPropertyEditor;
import com.im.ijc.widgets.table.settings.WBPropertyEditors;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * SimpleBeanInfo returns null for every aspect not overridden here, such as events, methods and
 * icons, so the Introspector falls back to reflection for those.
 */
public class WBTableColumnBeanInfo extends SimpleBeanInfo {
    
    private static final Logger LOG = Logger.getLogger(WBTableColumnBeanInfo.class.getName());
    
    /**
     * Each constant is a slot in the descriptor array; values 0 to 6 must stay distinct and below
     * the array length of 7 set in getPropertyDescriptors.
     */
    private static final int PROPERTY_cellRenderer = 0;
    private static final int PROPERTY_headerAlignment = 1;
    private static final int PROPERTY_headerBackgroundColor = 2;
    private static final int PROPERTY_headerFont = 3;
    private static final int PROPERTY_headerTitle = 4;
    private static final int PROPERTY_columnWidth = 5;
    private static final int PROPERTY_toolTip = 6;
    
    
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // The length 7 matches the seven PROPERTY_ constants, so adding a property needs both a
        // new constant and a larger array.
        PropertyDescriptor[] props = new PropertyDescriptor[7];
        
        try {
            // The read method is named explicitly as getCellRendererHack, so this accessor is tied
            // to the property name "cellRenderer" only here; PropertyDescriptor throws
            // IntrospectionException if either named method is missing on WBTableColumn.
            props[PROPERTY_cellRenderer] = new PropertyDescriptor("cellRenderer", WBTableColumn.class, "getCellRendererHack", "setCellRenderer");
            props[PROPERTY_cellRenderer].setDisplayName(NbBundle.getMessage(WBTableColumnBeanInfo.class, "NAME_Renderer"));
            props[PROPERTY_cellRenderer].setPropertyEditorClass(RendererPropertyEditor.class);

            props[PROPERTY_headerAlignment] = new PropertyDescriptor("headerAlignment", WBTableColumn.class, "getHeaderAlignment", "setHeaderAlignment");
            props[PROPERTY_headerAlignment].setDisplayName(NbBundle.getMessage(WBTableColumnBeanInfo.class, "NAME_Column_Header_Alignment"));
            props[PROPERTY_headerAlignment].setShortDescription(NbBundle.getMessage(WBTableColumnBeanInfo.class, "DESC_Column_Header_Alignment"));
            props[PROPERTY_headerAlignment].setPropertyEditorClass(WBPropertyEditors.TableColumnHorizontalAlignmentPropertyEditor.class);

            props[PROPERTY_headerBackgroundColor] = new PropertyDescriptor("headerBackgroundColor", WBTableColumn.class, "getHeaderBackgroundColor", "setHeaderBackgroundColor");
            props[PROPERTY_headerBackgroundColor].setDisplayName(NbBundle.getMessage(WBTableColumnBeanInfo.class, "NAME_Column_Header_Background_Color"));
            props[PROPERTY_headerBackgroundColor].setShortDescription(NbBundle.getMessage(WBTableColumnBeanInfo.class, "DESC_Column_Header_Background_Color"));
            props[PROPERTY_headerBackgroundColor].setPropertyEditorClass(WBPropertyEditors.TableColumnColorPropertyEditor.class);

            props[PROPERTY_headerFont] = new PropertyDescriptor("headerFont", WBTableColumn.class, "getHeaderFont", "setHeaderFont");
            // Marking the descriptor as preferred flags it as a property of particular interest to
            // property sheets; only headerFont and headerTitle get this flag.
            props[PROPERTY_headerFont].setPreferred(true);
            props[PROPERTY_headerFont].setDisplayName(NbBundle.getMessage(WBTableColumnBeanInfo.class, "NAME_Column_Header_Font"));
            props[PROPERTY_headerFont].setShortDescription(NbBundle.getMessage(WBTableColumnBeanInfo.class, "DESC_Column_Header_Font"));
            // The default font is stored under the "defaultNodePropertyValue" attribute for
            // consumers of this descriptor to read.
            props[PROPERTY_headerFont].setValue("defaultNodePropertyValue", Fonts.getDefaultFont());
            
            props[PROPERTY_headerTitle] = new PropertyDescriptor("headerTitle", WBTableColumn.class, "getHeaderTitle", "setHeaderTitle");
            props[PROPERTY_headerTitle].setPreferred(true);
            props[PROPERTY_headerTitle].setDisplayName(NbBundle.getMessage(WBTableColumnBeanInfo.class, "NAME_Column_Header_Title"));
            
            // The columnWidth slot holds a descriptor for the column's preferredWidth property,
            // built by the shared helper that localizes its text.
            props[PROPERTY_columnWidth] = AbstractUIComponentBeanInfo.createLocalizedProperty("preferredWidth", WBTableColumn.class, false);
            props[PROPERTY_toolTip] = AbstractUIComponentBeanInfo.createLocalizedProperty("toolTip", WBTableColumn.class, false);
            props[PROPERTY_toolTip].setPropertyEditorClass(WidgetToolTipPropertyEditor.class);
        } catch (IntrospectionException e) {
            // The failure is only logged, and the method goes on with whatever descriptors were
            // created before the exception.
            LOG.log(Level.INFO, null, e);
        }
        
        // These calls sit outside the try block because setValue and setPropertyEditorClass do not
        // throw IntrospectionException; the null-default marker and the localized "nullValue" text
        // are stored alongside StringOrNullEditor for the header title.
        props[PROPERTY_headerTitle].setValue("defaultNodePropertyValue", BeanUtils.DEFAULT_NODE_PROPERTY_VALUE_NULL);
        props[PROPERTY_headerTitle].setValue("nullValue", NbBundle.getMessage(WBTableColumnBeanInfo.class, "TXT_Column_Header_Title_NullValue"));
        props[PROPERTY_headerTitle].setPropertyEditorClass(StringOrNullEditor.class);
        
        // Only the four header properties and the column width carry this flag; cellRenderer and
        // toolTip do not.
        props[PROPERTY_headerAlignment].setValue("commonWidgetProperty", Boolean.TRUE);
        props[PROPERTY_headerBackgroundColor].setValue("commonWidgetProperty", Boolean.TRUE);
        props[PROPERTY_headerFont].setValue("commonWidgetProperty", Boolean.TRUE);
        props[PROPERTY_headerTitle].setValue("commonWidgetProperty", Boolean.TRUE);
        props[PROPERTY_columnWidth].setValue("commonWidgetProperty", Boolean.TRUE);
        
        return props;
    }

    
    @Override
    public BeanDescriptor getBeanDescriptor() {
        // A null customizer class means no bean customizer is supplied for WBTableColumn.
        return new BeanDescriptor(WBTableColumn.class, null);
    }
    
}
