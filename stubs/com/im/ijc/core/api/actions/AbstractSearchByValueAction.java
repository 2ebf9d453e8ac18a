/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.views.IJCWidget;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runs a query "field = value of the first selected row". {@link SearchByValueAction} replaces the
 * working query with it, {@link SearchByValueAddAction} adds it to the working query.
 */
public abstract class AbstractSearchByValueAction extends AbstractWidgetAction {

    private static volatile boolean useContains = true;

    AbstractSearchByValueAction(String name) {
        super(name);
    }

    /** Whether text typed in a query-mode widget may be searched with "contains". */
    public static boolean canUseContains() {
        return useContains;
    }

    /** The new working query made from the current one and the term. */
    protected abstract DFTermExpression combine(DFResultSet rs, DFTermExpression term);

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        DFField field = widget == null ? null : DataActions.findField(widget);
        return super.enableAccordingToCurrentSelection(widget) && DataActions.hasSelectedRows(widget)
                && field != null && field.isQueryable();
    }

    @Override
    protected void perform(IJCWidget widget) {
        final DFResultSet.VertexState vs = widget.getVertexState();
        final DFField field = DataActions.findField(widget);
        final List<? extends Comparable<?>> ids = Collections.singletonList(vs.getIdAt(vs.getSelection().getMinSelectionIndex()));
        final DFResultSet rs = vs.getResultSet();
        DataActions.runInBackground(DIFUtilities.getLockable(rs), getName(), (DFEnvironmentRW env) -> {
            Map<String, Object> row = vs.getData(ids, Collections.singleton(field), DFEnvironmentRO.DEV_NULL).get(ids.get(0));
            Object value = row == null ? null : row.get(field.getId());
            if (value == null) {
                return;
            }
            DFTermExpression term = DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, field, null, new Object[]{value});
            rs.setWorkingQuery(combine(rs, term), env);
            rs.executeWorkingQuery(env);
        });
    }

    /** The term added to the working query (or alone when the working query is "all data"). */
    static DFTermExpression add(DFResultSet rs, DFTermExpression term) {
        DFTermExpression wq = rs.getWorkingQuery();
        return wq == null || wq.isAllData() ? term : DIFUtilities.addNewExpression(wq, term, rs.getDataTree());
    }
}
