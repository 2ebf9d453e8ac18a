/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.views.IJCWidget;

import java.util.ArrayList;
import java.util.List;

/** Deletes the selected rows of the widget's vertex state from its entity. */
public final class DeleteRowsAction extends AbstractWidgetAction {

    public DeleteRowsAction() {
        super("Delete Rows");
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        return super.enableAccordingToCurrentSelection(widget) && DataActions.hasSelectedRows(widget);
    }

    @Override
    protected void perform(IJCWidget widget) {
        DFResultSet.VertexState vs = widget.getVertexState();
        final List<Comparable<?>> ids = new ArrayList<Comparable<?>>(vs.getSelectedRowsIds());
        final DFEntityDataProvider edp = DFEntityDataProviders.find(vs);
        final DFUndoManager undo = DataActions.findUndoManager(widget);
        DataActions.runInBackground(DIFUtilities.getLockable(edp), getName(), env -> edp.delete(ids, undo, env));
    }
}
