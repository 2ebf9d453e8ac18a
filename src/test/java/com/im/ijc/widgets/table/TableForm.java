/*
 * Test helper that opens the sample form and its table widget, then binds the table to fields and
 * drives selection the way a user and the host would. The constructor must run first: every other
 * method works on the widget found there. bindTo answers the factory's bind dialog with the
 * requested fields, applies the resulting descriptor on the event thread and settles, so the table
 * shows the new columns afterwards. cell and select go through the event thread. selectionPassedOn
 * must follow select, because the table hands the selection on only after a delay.
 */
package com.im.ijc.widgets.table;

import static com.im.ijc.widgets.Fixture.onEdt;

import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;

import java.util.Collections;

/** The example form with its table widget, for the table tests. */
final class TableForm {

    final SampleForm f;
    final WBTableWidget w;

    TableForm() throws Exception {
        f = new SampleForm();
        w = f.widget(WBTableWidget.class);
    }

    /**
     * Looks the factory up by its registered id and casts it, so this fails with a
     * ClassCastException if that id names another kind of factory.
     */
    static WBTableFactory factory() {
        return (WBTableFactory) IJCWidgetFactoriesProvider.getDefault().findFactoryById("tableWidgetFactory");
    }

    WBTable table() {
        return w.getTable();
    }

    Object cell(int row, int col) throws Exception {
        return onEdt(() -> table().getValueAt(row, col));
    }

    /** Binds the table to the fields (ids), picked in the factory's bind dialog, as the host rebinds it. */
    void bindTo(String... fieldIds) throws Exception {
        // Resolves the ids in the order given; the bind dialog answer below uses this array as the
        // chosen fields.
        DFField[] fields = new DFField[fieldIds.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = f.sample.field(fieldIds[i]);
        }
        // Replaces the shared dialog answer, so any later dialog in the same test sees this one
        // until it is set again.
        Fixture.Dialogs.answer = d -> Fixture.pick(d, fields);
        // An empty list of pre-chosen fields leaves the choice to the dialog answered above; get()
        // takes the resulting descriptor on the event thread.
        DesignerHandleDescriptor bound = onEdt(() -> factory().askRebind(w.getWidgetDescriptor(),
                Collections.<DFField>emptyList()).get());
        // Rebinding happens in a separate event-thread call, after askRebind has returned the
        // descriptor.
        onEdt(() -> {
            w.rebind(bound);
            return null;
        });
        Fixture.settle();
    }

    /** On the event thread: selects the cell as a click would. */
    void select(int row, int col) throws Exception {
        onEdt(() -> {
            table().changeSelection(row, col, false, false);
            return null;
        });
    }

    /**
     * After a selection change in the table: waits until the table has passed it on (it does so on
     * its selection queue 100 and 200 ms after the last change), then settles.
     */
    void selectionPassedOn() throws Exception {
        // An empty task posted with a 300 ms delay on the same queue only becomes due after both
        // the 100 and the 200 ms updates, so waiting for it covers both.
        Fixture.queue(WBTable.class, "SELECTION_UPDATER_RP").post(() -> { }, 300).waitFinished();
        Fixture.settle();
    }
}
