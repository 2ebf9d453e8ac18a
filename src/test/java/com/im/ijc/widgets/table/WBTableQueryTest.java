/*
 * Tests the table's query mode. Conditions are typed or picked per column in the query table's row
 * 0 and then run against the sample. The constructor binds four fields and switches the form to
 * QUERY before any test runs. The helpers start a column's editor on the event thread, type into
 * its text area, and stop it, settling after each step so validation and the rendered state are
 * current. Column 3 has no inline editor; its condition comes from a dialog answered through
 * Fixture.Dialogs. runQuery finally narrows the table to the rows matching all conditions.
 */
package com.im.ijc.widgets.table;

import static com.im.ijc.widgets.Fixture.onEdt;
import static com.im.ijc.widgets.Fixture.settle;
import static org.junit.Assert.assertEquals;

import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.checkbox.OperatorVal;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;
import org.openide.NotifyDescriptor;

public class WBTableQueryTest {

    private final TableForm t;

    public WBTableQueryTest() throws Exception {
        t = new TableForm();
        t.bindTo("cpd_name", "cpd_hbd", "cpd_approved", "cpd_structure");
        t.f.mode(ViewMode.QUERY);
    }

    @After
    public void close() throws Exception {
        t.f.close();
    }

    private JTable query() {
        return t.w.getQueryTable();
    }

    /** Starts editing the query cell of the column; returns the editor component. */
    private Component edit(int col) throws Exception {
        return onEdt(() -> {
            // Row 0 of the query table holds the per-column conditions.
            query().editCellAt(0, col);
            return query().getEditorComponent();
        });
    }

    /** Types the condition into the query text editor of the column (editing goes on). */
    private JTextArea type(int col, String text) throws Exception {
        JTextArea area = Fixture.find(edit(col), JTextArea.class);
        onEdt(() -> {
            area.setText(text);
            return null;
        });
        // Settling lets the validation update the editor's colour and tool tip before the caller
        // checks them.
        settle();
        return area;
    }

    private void stop() throws Exception {
        // a combo box stops on its own when an item is picked
        onEdt(() -> !query().isEditing() || query().getCellEditor().stopCellEditing());
        settle();
    }

    @Test
    public void conditionsPerColumnMarkAnInvalidOneAndRunQueryLeavesTheMatchingRows() throws Exception {
        type(0, "contains n");
        stop();

        // "many" is not an integer, so the area turns red and its tool tip names the field and the
        // reason.
        JTextArea hbd = type(1, "many");
        assertEquals(Color.RED, onEdt(hbd::getForeground));
        assertEquals("Value 'many' does not fit field H-bond donors: Not an integer: many", onEdt(hbd::getToolTipText));
        onEdt(() -> {
            hbd.setText("");
            return null;
        });
        settle();
        // An empty condition is valid again, so the colour goes back to black.
        assertEquals(Color.BLACK, onEdt(hbd::getForeground));
        stop();

        JComboBox<?> approved = Fixture.find(edit(2), JComboBox.class);
        onEdt(() -> {
            approved.setSelectedItem(OperatorVal.TRUE);
            return null;
        });
        stop();

        // The dialog is accepted with its "Set Query" button. If no button has that text, it
        // answers CANCEL_OPTION and no structure condition is set.
        Fixture.Dialogs.answer = d -> {
            Fixture.find((Component) d.getMessage(), JTextArea.class).setText("c1ccccc1");
            for (Object o : d.getOptions()) {
                if ("Set Query".equals(((JButton) o).getText())) {
                    return o;
                }
            }
            return NotifyDescriptor.CANCEL_OPTION;
        };
        // Editing column 3 only opens the dialog answered above; nothing is left to stop.
        edit(3);
        settle();

        t.f.runQuery();
        // Waits for row 2 to load, since three matching rows are expected.
        Fixture.waitUntil(() -> t.cell(2, 0) != null);
        List<Object> names = new ArrayList<>();
        // The row count is read again on every pass through the event thread.
        for (int i = 0; i < (int) onEdt(() -> t.table().getRowCount()); i++) {
            names.add(t.cell(i, 0));
        }
        assertEquals(Arrays.asList("Aspirin", "Ibuprofen", "Morphine"), names);
    }
}
