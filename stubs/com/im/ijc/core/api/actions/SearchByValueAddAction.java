/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;

/** Narrows the search by the selected value: the term is added to the working query. */
public final class SearchByValueAddAction extends AbstractSearchByValueAction {

    public SearchByValueAddAction() {
        super("Add Value to Search");
    }

    @Override
    protected DFTermExpression combine(DFResultSet rs, DFTermExpression term) {
        return add(rs, term);
    }
}
