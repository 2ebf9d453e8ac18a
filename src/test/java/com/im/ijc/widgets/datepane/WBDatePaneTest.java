/*
 * Exercises the date pane widget on a sample form in browse and query mode. In browse mode F2 puts
 * a formatted date field in place of the text pane. edit sets that field's text, presses a key and
 * looks the field up again, so its result tells whether edit mode is still open. In query mode a
 * date picker fills the query text: pick opens the picker's popup and sets a day on its calendar.
 * The tests check how the picked date joins the operator already typed. Each test gets a fresh
 * form, closed after it.
 */
package com.im.ijc.widgets.datepane;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;
import com.michaelbaranov.microba.calendar.CalendarPane;
import com.michaelbaranov.microba.calendar.DatePicker;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.MenuSelectionManager;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;
import org.openide.awt.StatusDisplayer;

public class WBDatePaneTest {

    private final SampleForm f;
    private final WBDatePane w;
    private final JTextPane browse;

    public WBDatePaneTest() throws Exception {
        f = new SampleForm();
        w = f.widget(WBDatePane.class);
        // Looked up once and read after each edit, so the assertions rely on the widget showing
        // this same pane again.
        browse = Fixture.find(w.getBrowseModeComponent(), JTextPane.class);
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    private static Date date(String text) throws Exception {
        // Parses a day at midnight in the default time zone, the form the stored values are
        // compared with.
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /** F2, then the key (0: none) in the date picker's text after setting it; the picker, or null when edit mode has ended. */
    private JFormattedTextField edit(String text, int keyCode) throws Exception {
        onEdt(() -> {
            Fixture.key(browse, KeyEvent.VK_F2, 0);
            JFormattedTextField picker = Fixture.find(w.getBrowseModeComponent(), JFormattedTextField.class);
            picker.setText(text);
            if (keyCode != 0) {
                Fixture.key(picker, keyCode, 0);
            }
            return null;
        });
        Fixture.settle();
        // Looked up after settle: null means the formatted field has left the component, so edit
        // mode ended.
        return Fixture.find(w.getBrowseModeComponent(), JFormattedTextField.class);
    }

    @Test
    public void showsTheDateAndTheDatePickerEditsIt() throws Exception {
        assertEquals("2021-03-15", browse.getText());
        f.move(1);
        assertEquals("2021-04-02", browse.getText());

        assertNull("Enter leaves edit mode", edit("2021-04-03", KeyEvent.VK_ENTER));
        assertEquals(date("2021-04-03"), f.value(1, "cpd_registered"));
        assertEquals("2021-04-03", browse.getText());

        // A day that does not exist is refused: the field stays open, the status line names the
        // text, and the stored value is unchanged.
        assertNotNull("a text that is no date is refused, editing goes on", edit("2021-02-30", KeyEvent.VK_ENTER));
        assertEquals("Invalid value: 2021-02-30", StatusDisplayer.getDefault().getStatusText());
        assertEquals(date("2021-04-03"), f.value(1, "cpd_registered"));

        // Escape drops the typed text; the stored date keeps its earlier value and the browse pane
        // returns.
        assertNull("Esc leaves edit mode", edit("2030-01-01", KeyEvent.VK_ESCAPE));
        assertEquals(date("2021-04-03"), f.value(1, "cpd_registered"));
        assertNotNull(Fixture.find(w.getBrowseModeComponent(), JTextPane.class));
        assertEquals("2021-04-03", browse.getText());

        // Empty text with Enter is accepted and clears the field, so the row holds null.
        assertNull("an emptied optional date is stored as none", edit("", KeyEvent.VK_ENTER));
        assertNull(f.value(1, "cpd_registered"));
    }

    /** Picks the date in the popup of the query's date picker, as a user does. */
    private void pick(DatePicker picker, String day) throws Exception {
        onEdt(() -> {
            // Every visible picker button with a width is clicked, which is how the popup opens;
            // the width check skips buttons not yet laid out.
            for (JButton b : Fixture.findAll(picker, JButton.class)) {
                if (b.isShowing() && b.getWidth() > 0) {
                    b.doClick();
                }
            }
            // The open popup is the first element of the menu selection path. The day is set on
            // its calendar pane and the popup is then hidden.
            JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            Fixture.find(popup, CalendarPane.class).setDate(date(day));
            popup.setVisible(false);
            return null;
        });
        Fixture.settle();
    }

    @Test
    public void queryModeDatePickerWritesBetweenAAndB() throws Exception {
        f.mode(ViewMode.QUERY);
        JTextComponent query = (JTextComponent) w.getQueryEditComponent();
        DatePicker picker = Fixture.find(AbstractViewTopComponent.getComponent(w, ViewMode.QUERY), DatePicker.class);
        onEdt(() -> {
            query.setText("between");
            return null;
        });
        // With only the operator typed, the first pick becomes the lower bound and a trailing
        // "and" waits for the upper one; the second pick fills it in.
        pick(picker, "2021-04-01");
        assertEquals("between 2021-04-01 and", query.getText().trim());
        pick(picker, "2021-12-31");
        assertEquals("between 2021-04-01 and 2021-12-31", query.getText().trim());
        f.runQuery();
        assertEquals("Caffeine, Paracetamol, Ibuprofen", 3, f.sample.resultSet.getRootVertexState().getSize());
    }

    /** A condition typed by hand (with an operator, and a date alone) stays as typed and finds its rows. */
    @Test
    public void queryTypedByHandStaysAsTyped() throws Exception {
        JTextComponent query = (JTextComponent) w.getQueryEditComponent();
        String[] typed = {"<= 2021-05-20", "2021-05-20"};
        int[] rows = {3 /* Aspirin, Caffeine, Paracetamol */, 1};
        // Each text is typed into an emptied query in a fresh query mode, one KEY_TYPED event per
        // character with a settle after each, as a user would type it.
        for (int i = 0; i < typed.length; i++) {
            f.mode(ViewMode.QUERY);
            onEdt(() -> {
                query.setText("");
                return null;
            });
            for (char c : typed[i].toCharArray()) {
                onEdt(() -> {
                    query.dispatchEvent(new KeyEvent(query, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
                    return null;
                });
                Fixture.settle();
            }
            // The text must stay exactly as typed, with no operator added to the bare date.
            assertEquals(typed[i], query.getText());
            f.runQuery();
            assertEquals(typed[i], rows[i], f.sample.resultSet.getRootVertexState().getSize());
        }
    }

    @Test
    public void operatorMenuChangesTheOperatorOfAPickedDate() throws Exception {
        f.mode(ViewMode.QUERY);
        JTextComponent query = (JTextComponent) w.getQueryEditComponent();
        onEdt(() -> {
            query.setText(">");
            return null;
        });
        // Picking after ">" keeps the operator and appends the date.
        pick(Fixture.find(AbstractViewTopComponent.getComponent(w, ViewMode.QUERY), DatePicker.class), "2022-09-01");
        assertEquals("> 2022-09-01", query.getText().trim());
        onEdt(() -> {
            // A right click on the query opens the operator menu; choosing an item replaces only
            // the operator and keeps the picked date.
            Fixture.click(query, 1, MouseEvent.BUTTON3);
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            for (JMenuItem item : Fixture.findAll(menu, JMenuItem.class)) {
                if (item.getText().equals("less than or equals")) {
                    item.doClick();
                }
            }
            return null;
        });
        Fixture.settle();
        assertEquals("<= 2022-09-01", query.getText().trim());
    }
}
