/*
 * Tests the list widget, which shows a row's array field as a JList and edits it in a ListEditor
 * dialog opened by F2. shown copies the JList model on the event thread. edit presses F2 and
 * leaves the dialog to whatever Fixture.Dialogs.answer was set to. Stored arrays are read back
 * through the sample form.
 */
package com.im.ijc.widgets.list;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.im.ijc.core.api.ui.ListEditor;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;

import org.junit.After;
import org.junit.Test;
import org.openide.NotifyDescriptor;

public class WBListTest {

    private final SampleForm f;
    private final WBList w;
    private final JList<?> list;

    public WBListTest() throws Exception {
        f = new SampleForm();
        w = f.widget(WBList.class);
        list = Fixture.find(w.getBrowseModeComponent(), JList.class);
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    private List<Object> shown() throws Exception {
        return onEdt(() -> {
            Object[] items = new Object[list.getModel().getSize()];
            for (int i = 0; i < items.length; i++) {
                items[i] = list.getModel().getElementAt(i);
            }
            return Arrays.asList(items);
        });
    }

    /** F2, then the edit dialog is answered by the answer. */
    private void edit() throws Exception {
        onEdt(() -> {
            Fixture.key(list, KeyEvent.VK_F2, 0);
            return null;
        });
        Fixture.settle();
    }

    @Test
    public void showsTheItemsOfTheRowAndTheEditDialogStoresTheEditedItems() throws Exception {
        assertEquals(Arrays.asList("Acetylsalicylic acid", "ASA"), shown());
        f.move(1);
        assertEquals(Arrays.asList("Guaranine", "Theine", "1,3,7-Trimethylxanthine"), shown());

        Fixture.Dialogs.answer = d -> {
            ListEditor editor = (ListEditor) d.getMessage();
            // Index 1 of the three items is selected and Remove is clicked, so the middle item
            // goes and the other two keep their order.
            Fixture.find(editor, JList.class).setSelectedIndex(1);
            for (JButton b : Fixture.findAll(editor, JButton.class)) {
                if (b.getText().equals("Remove")) {
                    b.doClick();
                }
            }
            return NotifyDescriptor.OK_OPTION;
        };
        edit();
        // OK stores the edited items into the row's synonyms field, and the list then shows them.
        assertArrayEquals(new String[]{"Guaranine", "1,3,7-Trimethylxanthine"}, (Object[]) f.value(1, "cpd_synonyms"));
        assertEquals(Arrays.asList("Guaranine", "1,3,7-Trimethylxanthine"), shown());
    }

    @Test
    public void aRowWithoutItemsOpensTheEditorEmpty() throws Exception {
        f.sample.compounds.getDataProvider().insert(Collections.singletonMap("cpd_name", "Water"));
        // A row with items is shown first, so an editor filled from that earlier row would offer
        // its items and fail the check.
        f.move(1);
        f.move(7);
        Object[][] offered = new Object[1][];
        Fixture.Dialogs.answer = d -> {
            offered[0] = ((ListEditor) d.getMessage()).getItemsAsArray();
            return NotifyDescriptor.OK_OPTION;
        };
        edit();
        assertEquals("not the items of the row shown before", 0, offered[0].length);
        Object stored = f.value(8, "cpd_synonyms");
        // The stored value may be null or an empty array; both count as no items.
        assertEquals(0, stored == null ? 0 : ((Object[]) stored).length);
    }
}
