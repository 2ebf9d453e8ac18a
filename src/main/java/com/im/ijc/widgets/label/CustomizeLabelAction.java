/*
 * Opens a modal dialog to edit a WBLabel widget and applies the edits only when the panel's own OK
 * button closes it. The panel reads and writes the widget's settings object, then the widget
 * resizes by the chosen size mode.
 */
package com.im.ijc.widgets.label;

import com.im.ijc.core.api.actions.AbstractIJCAction;
import com.im.ijc.core.api.views.IJCWidget;

import java.awt.Dialog;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class CustomizeLabelAction extends AbstractIJCAction {

    @Override
    protected void performAction(Node[] activatedNodes) {
        // The cast holds when enable, which checks for a WBLabel, has passed for these nodes.
        WBLabel widget = (WBLabel)findWidget(activatedNodes);
        CustomizeLabelPanel panel = new CustomizeLabelPanel(widget.getWidgetSettings());
        DialogDescriptor dd = new DialogDescriptor(panel, NbBundle.getMessage(WBLabelFactory.class, "LBL_CustomizeLabel"));
        dd.setModal(true);
        dd.setOptions(new Object[] {panel.getOkButton(), DialogDescriptor.CANCEL_OPTION});

        Dialog dialog = DialogDisplayer.getDefault().createDialog(dd);
        dialog.setMinimumSize(panel.getSize());
        dialog.setVisible(true);

        // Cancel, closing the window or any other option leaves settings and size untouched.
        if(dd.getValue() != panel.getOkButton()) {
            return;
        }
        panel.writeSettings(widget.getWidgetSettings());
        widget.updateSize(panel.getSizeAdjust());
    }
    
    @Override
    public boolean enable(Node[] activatedNodes) {
        IJCWidget widget = findWidget(activatedNodes);
        return widget instanceof WBLabel;
    }    

    @Override
    public String getName() {
        return NbBundle.getMessage(CustomizeLabelAction.class, "LBL_CustomizeLabel");
    }
}
