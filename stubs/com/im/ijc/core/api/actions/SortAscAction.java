/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFField;
import com.im.df.api.support.SortDirective;

public final class SortAscAction extends AbstractSortAction {

    public SortAscAction() {
        super("Sort Ascending");
    }

    @Override
    protected SortDirective createSort(DFField field) {
        return SortDirective.create(field, true);
    }
}
