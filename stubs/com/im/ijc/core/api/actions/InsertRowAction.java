/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.views.IJCWidget;

import java.util.HashMap;
import java.util.Map;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/** Inserts a new row (asking for the values of the required fields) into the entity of the widget's vertex state and selects it. */
public final class InsertRowAction extends AbstractWidgetAction {

    public InsertRowAction() {
        super("Insert Row");
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        return super.enableAccordingToCurrentSelection(widget) && widget.getVertexState() != null;
    }

    @Override
    protected void perform(IJCWidget widget) {
        final DFResultSet.VertexState vs = widget.getVertexState();
        final DFEntityDataProvider edp = DFEntityDataProviders.find(vs);
        final DFUndoManager undo = DataActions.findUndoManager(widget);
        // the values of the required fields are asked for first; cancel inserts nothing
        final Map<String, Object> values = new HashMap<String, Object>();
        for (DFField f : vs.getVertex().getEntity().getFields().getItems()) {
            if (f.getRequired() == DFField.Required.TRUE && f != vs.getVertex().getEntity().getIdField()) {
                NotifyDescriptor.InputLine ask = new NotifyDescriptor.InputLine(f.getName() + ":", getName());
                if (DialogDisplayer.getDefault().notify(ask) != NotifyDescriptor.OK_OPTION) {
                    return;
                }
                values.put(f.getId(), ask.getInputText());
            }
        }
        DataActions.runInBackground(DIFUtilities.getLockable(edp), getName(), env -> {
            Comparable<?> id = edp.insert(values, undo, env);
            int index = vs.indexOfId(id);
            if (index >= 0) {
                vs.setSelection(SelectionDescription.create(index));
            }
        });
    }
}
