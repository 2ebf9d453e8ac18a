/*
 * Tests the text field and text area widgets of the sample form, with a new SampleForm per test
 * that is closed afterwards. It checks the value shown as the selection moves, edits started by F2
 * or a double click and ended by Enter or Esc, refusal of an empty required value, the save
 * question when the row changes during an edit, and query mode. The press helper sets the pane's
 * text and sends one key on the event thread, then settles, so each assertion sees what that key
 * caused.
 */
package com.im.ijc.widgets.text;

import static com.im.ijc.widgets.Fixture.key;
import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.example.FormExample;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextPane;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;
import org.openide.NotifyDescriptor;

public class TextWidgetsTest {

    private final SampleForm f;

    public TextWidgetsTest() throws Exception {
        f = new SampleForm();
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    private static String shown(WBTextComponent w) throws Exception {
        // Read on the event thread, like every other access to the Swing pane.
        return onEdt(() -> w.getTextComponent().getText());
    }

    /** Presses the key (0: none) in the widget's text pane after setting its text (null: leaves it). */
    private static void press(WBTextComponent w, String text, int keyCode, int modifiers) throws Exception {
        onEdt(() -> {
            JTextPane pane = w.getTextComponent();
            if (text != null) {
                pane.setText(text);
            }
            if (keyCode != 0) {
                key(pane, keyCode, modifiers);
            }
            return null;
        });
        // Settling after the key lets its effects on the widget and the stored row finish before
        // the caller asserts.
        Fixture.settle();
    }

    @Test
    public void textFieldShowsTheRowAndEditsTheField() throws Exception {
        WBTextField w = f.widget(WBTextField.class);
        assertEquals("Aspirin", shown(w));
        f.move(1);
        assertEquals("Caffeine", shown(w));
        f.move(-1);
        assertEquals("Aspirin", shown(w));

        // F2 makes the pane editable, and Enter stores the text into row 0's cpd_name and ends the
        // edit.
        press(w, null, KeyEvent.VK_F2, 0);
        assertTrue("F2 edits", w.getTextComponent().isEditable());
        press(w, "Acetylsalicylic acid", KeyEvent.VK_ENTER, 0);
        assertEquals("Acetylsalicylic acid", f.value(0, "cpd_name"));
        assertFalse(w.getTextComponent().isEditable());

        onEdt(() -> {
            // A click count of 2 with button 1 is a double click.
            Fixture.click(w.getTextComponent(), 2, 1);
            return null;
        });
        assertTrue("a double click edits", w.getTextComponent().isEditable());
        // Esc drops the typed "ASA", and the pane shows the stored value again.
        press(w, "ASA", KeyEvent.VK_ESCAPE, 0);
        assertEquals("Acetylsalicylic acid", f.value(0, "cpd_name"));
        assertFalse("Esc leaves edit mode", w.getTextComponent().isEditable());
        assertEquals("Esc shows the stored value again", "Acetylsalicylic acid", shown(w));

        press(w, null, KeyEvent.VK_F2, 0);
        // The name is required, so Enter on empty text neither stores nor leaves edit mode.
        press(w, "", KeyEvent.VK_ENTER, 0);
        assertTrue("a required field refuses an empty value and stays in edit", w.getTextComponent().isEditable());
        assertEquals("Acetylsalicylic acid", f.value(0, "cpd_name"));
        // "ASAx" with Left puts the caret before the x, and Delete then removes it, giving "ASA".
        press(w, "ASAx", KeyEvent.VK_LEFT, 0);
        press(w, null, KeyEvent.VK_DELETE, 0);
        assertEquals("Delete still deletes in the refused text", "ASA", shown(w));
        press(w, null, KeyEvent.VK_ESCAPE, 0);
        assertEquals("Acetylsalicylic acid", shown(w));
    }

    @Test
    public void movingToAnotherRowDuringAnEditAsksToSaveIt() throws Exception {
        WBTextField w = f.widget(WBTextField.class);
        // Every question is answered Yes, so leaving the row saves the edit.
        Fixture.Dialogs.answer = d -> NotifyDescriptor.YES_OPTION;
        press(w, null, KeyEvent.VK_F2, 0);
        press(w, "ASA", 0, 0);
        onEdt(() -> {
            // Moves the result set's selection from outside the widget, as another view would.
            FormExample.moveSelection(f.sample.resultSet, 1);
            return null;
        });
        Fixture.settle();
        assertEquals(1, Fixture.Dialogs.SHOWN.size());
        assertEquals("stored in the row left", "ASA", f.value(0, "cpd_name"));
        assertEquals("Caffeine", shown(w));
        assertFalse(w.getTextComponent().isEditable());

        // With No, "Coffee" is dropped: row 1 keeps Caffeine, and the widget shows row 0's "ASA"
        // saved earlier.
        Fixture.Dialogs.answer = d -> NotifyDescriptor.NO_OPTION;
        press(w, null, KeyEvent.VK_F2, 0);
        press(w, "Coffee", 0, 0);
        onEdt(() -> {
            FormExample.moveSelection(f.sample.resultSet, -1);
            return null;
        });
        Fixture.settle();
        assertEquals("Caffeine", f.value(1, "cpd_name"));
        assertEquals("ASA", shown(w));
    }

    @Test
    public void textFieldQueryTextBecomesAConditionThatRunQueryApplies() throws Exception {
        WBTextField w = f.widget(WBTextField.class);
        // In query mode the query editor's text, "Caff", becomes a condition, and running the
        // query leaves the one matching row.
        f.mode(ViewMode.QUERY);
        onEdt(() -> {
            ((JTextComponent) w.getQueryEditComponent()).setText("Caff");
            return null;
        });
        Fixture.settle();
        f.runQuery();
        assertEquals(1, f.sample.resultSet.getRootVertexState().getSize());
        assertEquals("Caffeine", shown(w));
    }

    @Test
    public void textAreaCtrlEnterAddsALineAndEnterStoresTheText() throws Exception {
        WBTextArea w = f.widget(WBTextArea.class);
        assertEquals("Pain reliever and antiplatelet drug.\nHydrolyses in moist air.", shown(w));
        press(w, null, KeyEvent.VK_F2, 0);
        // Ctrl+Enter adds a line break after "Line one" without storing, replaceSelection types at
        // the caret, and a plain Enter then stores both lines.
        press(w, "Line one", KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
        onEdt(() -> {
            w.getTextComponent().replaceSelection("Line two");
            return null;
        });
        press(w, null, KeyEvent.VK_ENTER, 0);
        assertEquals("Line one\nLine two", f.value(0, "cpd_notes"));
        assertEquals("Line one\nLine two", shown(w));
    }
}
