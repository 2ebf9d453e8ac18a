/*
 * End-to-end tests of cell editing in the bound table. Each test starts from a table bound to nine
 * sample fields. The helpers select a first-row cell, start its editor, and stop it on the event
 * thread. stored then polls the sample data until the background store shows the value and its
 * locks are released. The main test also takes the dialog-based editors through Fixture.Dialogs
 * answers set just before editing. It then checks that the view's undo manager reverts the last
 * edits in reverse order. A second test checks that an over-long text is refused for editing on
 * every ask.
 */
package com.im.ijc.widgets.table;

import static com.im.ijc.widgets.Fixture.onEdt;
import static com.im.ijc.widgets.Fixture.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.im.ijc.core.api.renderers.TextRendererHelper;
import com.im.ijc.core.api.ui.ListEditor;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.common.CommonWidgetsUtils;

import com.michaelbaranov.microba.calendar.DatePicker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;
import org.openide.NotifyDescriptor;

public class WBTableEditingTest {

    /** In the order of the entity, as the bind dialog gives them. */
    private static final String[] FIELDS = {"cpd_name", "cpd_hbd", "cpd_mw", "cpd_approved", "cpd_registered",
        "cpd_structure", "cpd_synonyms", "cpd_image", "cpd_class"};

    /**
     * A new instance is created for each test method, so every test gets a freshly bound form.
     */
    private final TableForm t;

    public WBTableEditingTest() throws Exception {
        t = new TableForm();
        t.bindTo(FIELDS);
    }

    @After
    public void close() throws Exception {
        t.f.close();
    }

    private int col(String fieldId) {
        // The column index is the field's position in FIELDS, which only holds while the table
        // keeps the bind order; -1 for an unknown id.
        return java.util.Arrays.asList(FIELDS).indexOf(fieldId);
    }

    /** Starts editing the cell of the first row; returns the editor component. */
    private Component edit(String fieldId) throws Exception {
        // Selecting first mirrors a click, so the editor starts on a selected cell.
        t.select(0, col(fieldId));
        return onEdt(() -> {
            assertTrue("editing " + fieldId, t.table().editCellAt(0, col(fieldId)));
            return t.table().getEditorComponent();
        });
    }

    private boolean stop() throws Exception {
        // Returns false when the editor refuses its value; in that case editing goes on.
        return onEdt(() -> t.table().getCellEditor().stopCellEditing());
    }

    /**
     * The value stored for the first compound, once it equals the expected one or after 5 s (the
     * table stores on its own background queue, which settle does not wait for), and the store done.
     */
    private Object stored(String fieldId, Object expected) throws Exception {
        Object value = null;
        // Polls up to 100 times with 50 ms pauses, about 5 s, and then returns whatever value was
        // last read, so a mismatch surfaces in the caller's assert.
        for (int i = 0; i < 100; i++) {
            settle();
            value = t.f.value(0, fieldId);
            // deepEquals covers the byte and string arrays. The string comparison covers values
            // whose type differs but whose text matches, such as the structure compared with
            // "CCN".
            if (java.util.Objects.deepEquals(expected, value) || String.valueOf(expected).equals(String.valueOf(value))) {
                break;
            }
            Thread.sleep(50);
        }
        // the value is seen before the store's task ends (it adds the undo edit afterwards): waits for that task
        settle();
        // the store holds the data locks a little longer; no edit (nor undo) starts meanwhile
        Fixture.waitUntil(() -> CommonWidgetsUtils.areDataEditable(t.f.sample.resultSet, t.f.sample.field(fieldId)));
        return value;
    }

    private static <T> T onEdtQuiet(Callable<T> c) {
        try {
            return onEdt(c);
        } catch (Exception e) {
            // Wraps checked exceptions so the undo calls can run inside the test without their own
            // throws handling.
            throw new AssertionError(e);
        }
    }

    @Test
    public void eachTypeIsEditedWithItsEditorAndStoredAndTheUndoManagerUndoesIt() throws Exception {
        // The text editor is a scroll pane; the text component is its viewport view.
        JTextComponent text = (JTextComponent) ((JScrollPane) edit("cpd_name")).getViewport().getView();
        onEdt(() -> {
            text.setText("Aspirin 2");
            return null;
        });
        assertTrue(stop());
        assertEquals("Aspirin 2", stored("cpd_name", "Aspirin 2"));

        JTextField number = (JTextField) edit("cpd_hbd");
        onEdt(() -> {
            number.setText("seven");
            return null;
        });
        // "seven" does not convert to a number, so stopCellEditing returns false and the field
        // keeps editing with a red border.
        assertFalse("the convertor refuses the text", stop());
        assertEquals(Color.RED, ((LineBorder) number.getBorder()).getLineColor());
        onEdt(() -> {
            number.setText("7");
            return null;
        });
        assertTrue(stop());
        assertEquals(7, stored("cpd_hbd", 7));

        JTextField decimal = (JTextField) edit("cpd_mw");
        onEdt(() -> {
            decimal.setText("181.5");
            return null;
        });
        assertTrue(stop());
        assertEquals(181.5, stored("cpd_mw", 181.5));

        Component check = edit("cpd_approved");
        onEdt(() -> {
            // true -> none -> false
            Fixture.click(Fixture.find(check, JLabel.class), 1, MouseEvent.BUTTON1);
            Fixture.click(Fixture.find(check, JLabel.class), 1, MouseEvent.BUTTON1);
            return null;
        });
        assertTrue(stop());
        assertEquals(Boolean.FALSE, stored("cpd_approved", Boolean.FALSE));

        Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29");
        DatePicker picker = Fixture.find(edit("cpd_registered"), DatePicker.class);
        onEdt(() -> {
            picker.setDate(day);
            // the picker commits itself when the edit began more than 100 ms ago
            return !t.table().isEditing() || t.table().getCellEditor().stopCellEditing();
        });
        assertEquals(day, stored("cpd_registered", day));

        // The synonyms editor opens a dialog whose message is a ListEditor. Setting its items and
        // answering OK stores them, so no stop() is needed.
        Fixture.Dialogs.answer = d -> {
            ((ListEditor) d.getMessage()).setItems(new Object[]{"ASA", "Aspro"});
            return NotifyDescriptor.OK_OPTION;
        };
        edit("cpd_synonyms");
        assertArrayEquals(new String[]{"ASA", "Aspro"}, (Object[]) stored("cpd_synonyms", new String[]{"ASA", "Aspro"}));

        // Same pattern for the class field: picking the list entry and OK stores the choice.
        Fixture.Dialogs.answer = d -> {
            Fixture.find((Component) d.getMessage(), JList.class).setSelectedValue("Stimulant", false);
            return NotifyDescriptor.OK_OPTION;
        };
        edit("cpd_class");
        assertEquals("Stimulant", stored("cpd_class", "Stimulant"));

        // The structure dialog is answered with its Save button, found by its text. Without one,
        // the answer throws rather than closing the dialog some other way.
        Fixture.Dialogs.answer = d -> {
            Fixture.find((Component) d.getMessage(), JTextArea.class).setText("CCN");
            for (Object o : d.getOptions()) {
                if ("Save".equalsIgnoreCase(((JButton) o).getText())) {
                    return o;
                }
            }
            throw new AssertionError("no save button");
        };
        edit("cpd_structure");
        assertEquals("CCN", String.valueOf(stored("cpd_structure", "CCN")));

        // A temporary three-byte file serves as the image. The chooser is found by polling the
        // open windows, for up to 100 × 50 ms.
        File file = File.createTempFile("table", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        edit("cpd_image");
        JDialog chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            for (Window win : Window.getWindows()) {
                if (win instanceof JDialog && win.isShowing() && Fixture.find(win, JFileChooser.class) != null) {
                    chooser = (JDialog) win;
                }
            }
        }
        JFileChooser files = Fixture.find(chooser, JFileChooser.class);
        onEdt(() -> {
            files.setSelectedFile(file);
            files.approveSelection();
            return null;
        });
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) stored("cpd_image", new byte[]{1, 2, 3}));

        // The undo manager holds the edits in order. The first undo reverts the last one, the
        // image, back to null.
        onEdtQuiet(() -> {
            t.f.sample.view.getUndoManager().undo();
            return null;
        });
        assertEquals(null, stored("cpd_image", null));
        // The second undo reverts the structure edit, so the value returns to the one the sample
        // held before.
        onEdtQuiet(() -> {
            t.f.sample.view.getUndoManager().undo();
            return null;
        });
        assertEquals("CC(=O)OC1=CC=CC=C1C(=O)O", String.valueOf(stored("cpd_structure", "CC(=O)OC1=CC=CC=C1C(=O)O")));
    }

    @Test
    public void aTextTooLongToEditStaysNotEditableWhenAskedAgain() throws Exception {
        Map<String, Object> row = new HashMap<>();
        row.put("cpd_name", "Long notes");
        // One character past TextRendererHelper.MAX_EDITABLE_TEXT_LENGTH, the smallest length that
        // exceeds the limit.
        row.put("cpd_notes", String.join("", Collections.nCopies(TextRendererHelper.MAX_EDITABLE_TEXT_LENGTH + 1, "x")));
        t.f.sample.compounds.getDataProvider().insert(row);
        // Rebinding to just two columns puts cpd_notes in column 1.
        t.bindTo("cpd_name", "cpd_notes");
        // Waits until row 8, the row this test treats as the inserted one, has loaded its notes
        // cell.
        Fixture.waitUntil(() -> t.cell(8, 1) != null);
        t.select(8, 1);
        t.selectionPassedOn();
        assertFalse(onEdt(() -> t.w.isSelectionEditable()));
        // Asking a second time must give the same false, so a cached earlier answer cannot turn
        // the cell editable.
        assertFalse("the answer is not cached as editable", onEdt(() -> t.w.isSelectionEditable()));
    }
}
