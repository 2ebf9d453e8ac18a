/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.google.common.base.Function;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.ui.FieldSelectorPanel;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.nodes.Node;

/**
 * Shows the field selector in a dialog; on OK hands the chosen fields to the function (which
 * rebinds the widget).
 */
public class OpenFieldSelectorAction extends AbstractAction {

    private final FieldSelectorPanel panel;
    private final Function<List<? extends DFField>, Node> fieldsToNode;

    public OpenFieldSelectorAction(String name, FieldSelectorPanel panel, Function<List<? extends DFField>, Node> fieldsToNode) {
        super(name);
        this.panel = panel;
        this.fieldsToNode = fieldsToNode;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DialogDescriptor dd = new DialogDescriptor(panel, (String) getValue(NAME));
        if (DialogDisplayer.getDefault().notify(dd) == DialogDescriptor.OK_OPTION) {
            fieldsToNode.apply(panel.getChosenFields());
        }
    }
}
