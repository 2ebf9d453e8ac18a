/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFUndoManager;
import com.im.ijc.core.api.views.IJCWidget;

import java.util.List;
import java.util.function.Consumer;

/** What the data actions share: the field acted on, the undo manager, the background run. */
final class DataActions {

    private DataActions() {
    }

    /** The first selected field of the widget, else its first bound field, else null. */
    static DFField findField(IJCWidget widget) {
        List<? extends DFField> fields = widget.getSelectedFields();
        if (fields == null || fields.isEmpty()) {
            fields = widget.getBoundFields();
        }
        return fields == null || fields.isEmpty() ? null : fields.get(0);
    }

    /** The undo manager of the widget's view, or null when the widget is not on a form. */
    static DFUndoManager findUndoManager(IJCWidget widget) {
        return widget.getForm() == null || widget.getForm().getView() == null
                ? null : widget.getForm().getView().getUndoManager();
    }

    static boolean hasSelectedRows(IJCWidget widget) {
        DFResultSet.VertexState vs = widget.getVertexState();
        return vs != null && !vs.getSelection().isEmpty();
    }

    /** Runs the work off the event thread, holding the lock of the lockable. */
    static void runInBackground(DFLockable lockable, String taskName, final Consumer<DFEnvironmentRW> work) {
        new UIBackgroundRunnerRW(lockable, taskName, false) {
            @Override
            public void phase1InRequestProcessor() {
                work.accept(getEnvironment());
            }
        }.start();
    }
}
