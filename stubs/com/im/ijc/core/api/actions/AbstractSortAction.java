/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.views.IJCWidget;

/** Sets the sort of the widget's vertex state. */
abstract class AbstractSortAction extends AbstractWidgetAction {

    AbstractSortAction(String name) {
        super(name);
    }

    /** The new sort for the widget's field (which may be null). */
    protected abstract SortDirective createSort(DFField field);

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        return super.enableAccordingToCurrentSelection(widget) && widget.getVertexState() != null
                && DataActions.findField(widget) != null;
    }

    @Override
    protected void perform(IJCWidget widget) {
        final DFResultSet.VertexState vs = widget.getVertexState();
        final SortDirective sort = createSort(DataActions.findField(widget));
        DataActions.runInBackground(DIFUtilities.getLockable(vs.getResultSet()), getName(),
                env -> vs.setSort(sort, env));
    }
}
