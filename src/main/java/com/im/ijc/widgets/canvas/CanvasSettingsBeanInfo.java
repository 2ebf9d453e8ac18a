/*
 * Builds the property sheet for CanvasSettings: it starts from the common widget descriptors,
 * removes border and toolTip, and adds the config, eventHandler, script and title properties under
 * the CanvasSettings name constants.
 */
package com.im.ijc.widgets.canvas;

import com.im.ijc.widgets.abstractwidget.CommonWidgetSettingsBeanInfo;
import com.im.ijc.widgets.button.GroovyScriptEditor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

public class CanvasSettingsBeanInfo
extends CommonWidgetSettingsBeanInfo {

    public CanvasSettingsBeanInfo() {
        super(CanvasSettings.class);
    }

    @Override
    protected void addPropertyDescriptors(List<PropertyDescriptor> list)
    throws IntrospectionException {
        super.addPropertyDescriptors(list);

        // Removal comes after super, so the inherited border and toolTip descriptors are dropped
        // from the finished list.
        removePropertyDescriptors(list, new String[] {
            "border",
            "toolTip"
        });

        list.add(createLocalizedProperty(CanvasSettings.PROP_CONFIG, CanvasSettings.class, false));
        list.add(createLocalizedProperty(CanvasSettings.PROP_EVENT_HANDLER, CanvasSettings.class, false));

        // The script property gets the GroovyScriptEditor class as its property editor, while the
        // other three use the default.
        PropertyDescriptor pd = createLocalizedProperty(CanvasSettings.PROP_SCRIPT, CanvasSettings.class, false);
        pd.setPropertyEditorClass(GroovyScriptEditor.class);
        list.add(pd);

        list.add(createLocalizedProperty(CanvasSettings.PROP_TITLE, CanvasSettings.class, false));
    }
}
