/*
 * Checks that a text field's script hooks reach the widget: afterEdit receives the committed
 * value, and onDoubleClick decides whether a double click starts an edit. The constructor builds a
 * sample form and finds the text pane inside the field's browse component. Each test stores a
 * script under the default text field script name through Scripts.put, and close puts null there
 * so the script does not carry over to later tests. The afterEdit closure calls back into the
 * public static EDITED list by the test class's name, so that list must stay public.
 */
package com.im.ijc.widgets.abstractwidget;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.im.ijc.scripting.api.Scripts;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;
import com.im.ijc.widgets.text.WBTextField;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextPane;

import org.junit.After;
import org.junit.Test;

public class WidgetScriptHookTest {

    /** The values the text field's afterEdit closure received. */
    public static final List<Object> EDITED = new CopyOnWriteArrayList<>();

    private static final String SCRIPT_NAME = "defaultTextFieldScript";

    private final SampleForm f;
    private final WBTextField w;
    private final JTextPane pane;

    public WidgetScriptHookTest() throws Exception {
        // Emptied in the constructor because JUnit makes a new instance for every test method, so
        // nothing from an earlier test is counted.
        EDITED.clear();
        f = new SampleForm();
        w = f.widget(WBTextField.class);
        pane = Fixture.find(w.getBrowseModeComponent(), JTextPane.class);
    }

    @After
    public void close() throws Exception {
        Scripts.put(SCRIPT_NAME, null);
        f.close();
    }

    /**
     * afterEdit appends props.value to EDITED, and onDoubleClick's body is just the literal flag,
     * so script(true) gives a closure that returns true.
     */
    private static String script(boolean doubleClickHandled) {
        return "afterEdit = { props, scriptable -> " + WidgetScriptHookTest.class.getName() + ".EDITED.add(props.value) }\n"
                + "onDoubleClick = { props, scriptable -> " + doubleClickHandled + " }\n";
    }

    /**
     * Double-clicks the pane and reports whether it became editable. Escape is then pressed in a
     * second EDT task and the form is settled, so the next call starts from browse mode again.
     */
    private boolean doubleClickEdits() throws Exception {
        boolean edits = onEdt(() -> {
            Fixture.click(pane, 2, 1);
            return pane.isEditable();
        });
        onEdt(() -> {
            Fixture.key(pane, KeyEvent.VK_ESCAPE, 0);
            return null;
        });
        Fixture.settle();
        return edits;
    }

    @Test
    public void afterEditReceivesTheEditedValueAndOnDoubleClickReturningTrueStopsTheEdit() throws Exception {
        Scripts.put(SCRIPT_NAME, script(true));
        onEdt(() -> {
            // F2 starts the edit, the text is replaced and Enter commits it, all inside one EDT
            // task.
            Fixture.key(pane, KeyEvent.VK_F2, 0);
            pane.setText("Acetylsalicylic acid");
            Fixture.key(pane, KeyEvent.VK_ENTER, 0);
            return null;
        });
        Fixture.settle();
        // Exactly one afterEdit call was made, and it held the committed text; the same text also
        // reached the cpd_name field of row 0.
        assertEquals("[Acetylsalicylic acid]", EDITED.toString());
        assertEquals("Acetylsalicylic acid", f.value(0, "cpd_name"));

        // When onDoubleClick returns true, the double click does not edit. After the script is
        // replaced by one returning false, the click does edit, which shows the hook is read again
        // after Scripts.put.
        assertFalse(doubleClickEdits());
        Scripts.put(SCRIPT_NAME, script(false));
        assertTrue(doubleClickEdits());
    }
}
