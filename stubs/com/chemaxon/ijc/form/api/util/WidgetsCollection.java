/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api.util;

import com.chemaxon.ijc.form.api.AbstractWidget;
import com.chemaxon.ijc.form.api.View;

import java.util.Collections;

public final class WidgetsCollection {

    private WidgetsCollection() {
    }

    /** All widgets of the view. */
    public static Iterable<AbstractWidget> from(View view) {
        return Collections.unmodifiableList(view.getWidgets());
    }
}
