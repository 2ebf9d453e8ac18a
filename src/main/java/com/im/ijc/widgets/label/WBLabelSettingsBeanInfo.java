/*
 * Describes the label settings to the property sheet. It starts from the common widget properties,
 * removes the tool tip, then adds text, text color, background color and image with localized
 * names and hints, followed by the standard font and alignment properties. Each added descriptor
 * is bound to WBLabelSettings getter and setter names given as strings, and uses the same PROP_
 * names that the setters fire, so renaming either side must be done in both places.
 */
package com.im.ijc.widgets.label;

import com.im.commons.ui.beans.AbstractUIComponentBeanInfo;
import com.im.commons.ui.beans.BeanUtils;
import com.im.ijc.widgets.abstractwidget.CommonWidgetSettingsBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

import javax.swing.JLabel;

import org.openide.util.NbBundle;

public class WBLabelSettingsBeanInfo extends CommonWidgetSettingsBeanInfo {

    public WBLabelSettingsBeanInfo() {
        super(WBLabelSettings.class);
    }

    @Override
    protected void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException {
        super.addPropertyDescriptors(list);
        // Labels show no tool tip, so the inherited tool tip property is dropped before the
        // label's own properties are added.
        removePropertyDescriptors(list, new String[]{"toolTip"});

        PropertyDescriptor pd = new PropertyDescriptor(WBLabelSettings.PROP_TEXT,
                WBLabelSettings.class, "getText", "setText");
        pd.setDisplayName(NbBundle.getMessage(WBLabelSettings.class, "NAME_text"));
        pd.setShortDescription(NbBundle.getMessage(WBLabelSettings.class, "HINT_text"));
        pd.setPropertyEditorClass(TextAndUrlPropertyEditor.class);
        list.add(pd);

        pd = new PropertyDescriptor(WBLabelSettings.PROP_TEXT_COLOR,
                WBLabelSettings.class, "getTextColor", "setTextColor");
        pd.setDisplayName(NbBundle.getMessage(WBLabelSettings.class, "NAME_text_color"));
        pd.setShortDescription(NbBundle.getMessage(WBLabelSettings.class, "HINT_text_color"));
        // The default offered for this property is the foreground color of a new JLabel.
        pd.setValue("defaultNodePropertyValue", new JLabel().getForeground());
        list.add(pd);

        pd = new PropertyDescriptor(WBLabelSettings.PROP_BACK_COLOR,
                WBLabelSettings.class, "getBackColor", "setBackColor");
        pd.setDisplayName(NbBundle.getMessage(WBLabelSettings.class, "NAME_back_color"));
        pd.setShortDescription(NbBundle.getMessage(WBLabelSettings.class, "HINT_back_color"));
        // Background defaults to no value, and the null case is displayed with its own localized
        // text instead of a color.
        pd.setValue("defaultNodePropertyValue", BeanUtils.DEFAULT_NODE_PROPERTY_VALUE_NULL);
        pd.setValue("nullValueText", NbBundle.getMessage(WBLabelSettings.class, "TXT_back_color_null"));
        list.add(pd);

        pd = new PropertyDescriptor(WBLabelSettings.PROP_IMAGE,
                WBLabelSettings.class, "getImage", "setImage");
        pd.setDisplayName(NbBundle.getMessage(WBLabelSettings.class, "NAME_image"));
        pd.setShortDescription(NbBundle.getMessage(WBLabelSettings.class, "HINT_image"));
        // The image property holds an ImageWrapper; values set through it go through the public
        // setImage, which writes the name and hex content into the widget.
        pd.setPropertyEditorClass(ImageEditor.class);
        list.add(pd);

        // Font and the two alignments use the shared standard property definitions instead of
        // being built here.
        list.add(createStandardProperty(AbstractUIComponentBeanInfo.StandardProps.FONT));
        list.add(createStandardProperty(AbstractUIComponentBeanInfo.StandardProps.HORIZONTAL_ALIGNMENT));
        list.add(createStandardProperty(AbstractUIComponentBeanInfo.StandardProps.VERTICAL_ALIGNMENT));
    }
}
