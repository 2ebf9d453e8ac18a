/*
 * Checks StoreHelper, which writes an edited value into the selected row's field and reports the
 * outcome through two callbacks. storeCount starts one on the event thread for the root vertex
 * state's selection, using the view's undo manager. It records in outcomes which callback ran.
 */
package com.im.ijc.widgets.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.df.api.dml.DFResultSet;
import com.im.ijc.widgets.Fixture;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.openide.awt.StatusDisplayer;

public class StoreHelperTest {

    private final Fixture f = new Fixture();
    private final Integer aspirin = f.compound("Aspirin", 3);
    private final List<String> outcomes = new ArrayList<>();

    /** Stores the typed value into the selected row's count, as a value widget does when editing ends. */
    private void storeCount(final Object typed) throws Exception {
        final DFResultSet.VertexState vs = f.tree.getResultSet().getRootVertexState();
        Fixture.onEdt(() -> {
            new StoreHelper(f.count, typed, vs, vs.getSelection(), f.view.getUndoManager()) {
                @Override
                protected void storingSucceedInAwt() {
                    outcomes.add("stored");
                }

                @Override
                protected void storingFailedInAwt() {
                    outcomes.add("failed");
                }
            }.start();
            return null;
        });
        Fixture.settle();
    }

    private Object storedCount() {
        return f.cpds.getDataProvider().getValue(aspirin, f.count);
    }

    @Test
    public void storesTheValueUndoably() throws Exception {
        storeCount("7");
        assertEquals(7, storedCount());
        assertEquals("[stored]", outcomes.toString());
        assertEquals("Stored value 7", StatusDisplayer.getDefault().getStatusText());

        // Undo puts back the count the compound was created with, showing that the store went
        // through the view's undo manager.
        f.view.getUndoManager().undo();
        assertEquals(3, storedCount());
    }

    @Test
    public void reportsAValueTheFieldRefuses() throws Exception {
        // Clearing the status first means an empty status afterwards proves this failed store set
        // none.
        StatusDisplayer.getDefault().setStatusText("");
        storeCount("seven");
        assertEquals(3, storedCount());
        assertEquals("[failed]", outcomes.toString());
        assertEquals("nothing was stored", "", StatusDisplayer.getDefault().getStatusText());
        // The refusal is shown in a dialog, and its message names the typed text.
        String message = String.valueOf(Fixture.Dialogs.SHOWN.get(0).getMessage());
        assertTrue(message, message.startsWith("The value could not be set: ") && message.contains("seven"));
    }
}
