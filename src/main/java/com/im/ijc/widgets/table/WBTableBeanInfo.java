/*
 * Declares the WBTable properties shown in the property sheet, in display order. Each descriptor
 * comes from createLocalizedProperty. Every one except "name" is passed through makeGroupEditable.
 * The header font and the widget border also carry a default value under
 * "defaultNodePropertyValue", and properties needing a custom editor are built with
 * createEditableProperty.
 */
package com.im.ijc.widgets.table;

import com.im.commons.ui.Fonts;
import com.im.ijc.widgets.abstractwidget.CommonWidgetSettingsBeanInfo;
import com.im.ijc.widgets.abstractwidget.WidgetBorder;
import com.im.ijc.widgets.abstractwidget.WidgetBorderPropertyEditor;
import com.im.ijc.widgets.table.settings.WBPropertyEditors;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

public class WBTableBeanInfo extends CommonWidgetSettingsBeanInfo {

    @Override
    protected void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException {
        // "name" is the only property not made group-editable.
        list.add(createLocalizedProperty("name", WBTable.class, false));
        list.add(makeGroupEditable(createLocalizedProperty("autoRowHeight", WBTable.class, false, true)));
        list.add(makeGroupEditable(createLocalizedProperty("fitToScreen", WBTable.class, false, true)));
        list.add(makeGroupEditable(createEditableProperty("headerAlignment", WBPropertyEditors.TableHorizontalAlignmentPropertyEditor.class)));
        list.add(makeGroupEditable(createEditableProperty("headerBackgroundColor", WBPropertyEditors.TableColorPropertyEditor.class)));
        PropertyDescriptor pdHeaderFont = createLocalizedProperty("headerFont", WBTable.class, false);
        // The default font is registered as the node's default value for the header font.
        pdHeaderFont.setValue("defaultNodePropertyValue", Fonts.getDefaultFont());
        list.add(makeGroupEditable(pdHeaderFont));
        list.add(makeGroupEditable(createLocalizedProperty("maxHeaderRows", WBTable.class, false)));
        list.add(makeGroupEditable(createLocalizedProperty("rowHeight", WBTable.class, false)));
        list.add(makeGroupEditable(createLocalizedProperty("showTableHeader", WBTable.class, false, false, true)));
        list.add(makeGroupEditable(createLocalizedProperty("showVerticalLines", WBTable.class, false, true)));
        list.add(makeGroupEditable(createLocalizedProperty("hideEmptyColumns", WBTable.class, false, true)));
        list.add(makeGroupEditable(createLocalizedProperty("fixedColumnCount", WBTable.class, false)));
        PropertyDescriptor pd = createLocalizedProperty("widgetBorder", WBTable.class, false);
        // A fresh WidgetBorder is the default value, edited with WidgetBorderPropertyEditor.
        pd.setValue("defaultNodePropertyValue", new WidgetBorder());
        pd.setPropertyEditorClass(WidgetBorderPropertyEditor.class);
        list.add(makeGroupEditable(pd));
    }

    /**
     * Creates a localized WBTable property and attaches the given property editor class to it.
     */
    private PropertyDescriptor createEditableProperty(String propName, Class<?> peClz) throws IntrospectionException {
        PropertyDescriptor pd = createLocalizedProperty(propName, WBTable.class, false);
        pd.setPropertyEditorClass(peClz);
        return pd;
    }
}
