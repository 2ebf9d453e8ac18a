/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

import com.im.df.mem.MemoryView;
import java.io.IOException;

/** Loads the forms model of a view. */
public final class DFViews {

    private DFViews() {
    }

    /** The grid model that the host set on the view (see MemoryView.setFormModel), or null. */
    public static Object loadGrid(DFView view) throws IOException {
        return ((MemoryView) view).getFormModel();
    }

    /** The form model that the host set on the view (see MemoryView.setFormModel), or null. */
    public static Object loadForm(DFView view) throws IOException {
        return ((MemoryView) view).getFormModel();
    }
}
