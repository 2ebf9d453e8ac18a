/*
 * Describes ButtonSettings to the property sheet: it starts from the common widget properties,
 * drops border and tool tip, then adds caption, script and font. The script property is edited
 * with GroovyScriptEditor.
 */
package com.im.ijc.widgets.button;

import com.im.commons.ui.beans.AbstractUIComponentBeanInfo;
import com.im.ijc.widgets.abstractwidget.CommonWidgetSettingsBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

public class ButtonSettingsBeanInfo extends CommonWidgetSettingsBeanInfo {

    public ButtonSettingsBeanInfo() {
        super(ButtonSettings.class);
    }

    @Override
    protected void addPropertyDescriptors(List<PropertyDescriptor> list) throws IntrospectionException {
        super.addPropertyDescriptors(list);
        // These names are matched against the common descriptors added just above, so the two
        // properties do not appear for buttons.
        removePropertyDescriptors(list, new String[]{"border", "toolTip"});

        list.add(createLocalizedProperty(ButtonSettings.PROP_TEXT, ButtonSettings.class, false));

        PropertyDescriptor pd = createLocalizedProperty(ButtonSettings.PROP_SCRIPT, ButtonSettings.class, false);
        pd.setPropertyEditorClass(GroovyScriptEditor.class);
        list.add(pd);

        //custom conversion done in ButtonSettings.getFont()/setFont()
        list.add(createStandardProperty(AbstractUIComponentBeanInfo.StandardProps.FONT));
    }
}
