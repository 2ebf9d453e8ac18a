/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;

/** Searches for the rows with the selected value: the working query becomes just that term. */
public final class SearchByValueAction extends AbstractSearchByValueAction {

    public SearchByValueAction() {
        super("Search by Value");
    }

    @Override
    protected DFTermExpression combine(DFResultSet rs, DFTermExpression term) {
        return term;
    }
}
