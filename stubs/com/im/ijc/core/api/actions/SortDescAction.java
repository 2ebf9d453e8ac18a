/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFField;
import com.im.df.api.support.SortDirective;

public final class SortDescAction extends AbstractSortAction {

    public SortDescAction() {
        super("Sort Descending");
    }

    @Override
    protected SortDirective createSort(DFField field) {
        return SortDirective.create(field, false);
    }
}
