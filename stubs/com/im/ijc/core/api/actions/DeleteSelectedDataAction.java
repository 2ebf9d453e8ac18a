/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.views.IJCWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Clears (sets to null) the values of the selected editable fields in the selected rows. */
public final class DeleteSelectedDataAction extends AbstractWidgetAction {

    public DeleteSelectedDataAction() {
        super("Delete Value");
    }

    private static List<DFField> editableFields(IJCWidget widget) {
        List<DFField> result = new ArrayList<>();
        DFResultSet.VertexState vs = widget.getVertexState();
        for (DFField f : widget.getSelectedFields()) {
            if (DFFields.hasEditableValues(f) && vs != null && f.getEntity().equals(vs.getVertex().getEntity())) {
                result.add(f);
            }
        }
        return result;
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        return super.enableAccordingToCurrentSelection(widget) && DataActions.hasSelectedRows(widget)
                && !editableFields(widget).isEmpty();
    }

    @Override
    protected void perform(IJCWidget widget) {
        DFResultSet.VertexState vs = widget.getVertexState();
        final DFEntityDataProvider edp = DFEntityDataProviders.find(vs);
        Map<String, Object> nulls = new HashMap<>();
        for (DFField f : editableFields(widget)) {
            nulls.put(f.getId(), null);
        }
        final List<DFUpdateDescription> updates = new ArrayList<>();
        for (Comparable<?> id : vs.getSelectedRowsIds()) {
            updates.add(DFUpdateDescription.create(edp.getEntity(), id, nulls));
        }
        final DFUndoManager undo = DataActions.findUndoManager(widget);
        DataActions.runInBackground(DIFUtilities.getLockable(edp), getName(),
                env -> edp.update(updates, undo, getName(), env));
    }
}
