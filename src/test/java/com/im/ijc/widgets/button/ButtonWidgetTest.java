/*
 * Exercises the button widget on the sample form. Dropping a button asks for its name, gives it
 * the factory's default script, and that script's closures run on form events and clicks. drop
 * answers the name dialog through Fixture.Dialogs.answer, creates the widget through the factory
 * on the EDT, adds it to the form, and then resets the answer to OK. Scripts are parsed on threads
 * whose names start with "Parser of Groovy button script", so settle joins those threads between
 * two Fixture.settle calls before any tooltip or status text is read.
 */
package com.im.ijc.widgets.button;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.ijc.example.FormExample;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;

public class ButtonWidgetTest {

    private final SampleForm f;
    private final ButtonWidget w;
    private final JButton button;

    public ButtonWidgetTest() throws Exception {
        f = new SampleForm();
        w = drop("Selection");
        button = (JButton) w.getBrowseModeComponent();
        settle();
    }

    /** A designer drops a new button on the form and names it (null: cancels the name dialog); the button, or null. */
    private ButtonWidget drop(String name) throws Exception {
        // The answer fills the name dialog's input line and cancels when the name is null. The
        // cast assumes the dialog is an InputLine, which the first test checks.
        Fixture.Dialogs.answer = d -> {
            ((NotifyDescriptor.InputLine) d).setInputText(name);
            return name == null ? NotifyDescriptor.CANCEL_OPTION : NotifyDescriptor.OK_OPTION;
        };
        ButtonWidget b = onEdt(() -> {
            // createWidget gives null when the name dialog is cancelled, so only a created button
            // is added to the form.
            ButtonWidget created = (ButtonWidget) FormExample.createWidget(f.sample, "buttonWidgetFactory", null);
            if (created != null) {
                f.form.addWidget(created);
            }
            return created;
        });
        // Reset so that later dialogs in the same test are approved instead of being named or
        // cancelled.
        Fixture.Dialogs.answer = d -> NotifyDescriptor.OK_OPTION;
        return b;
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    /** Waits until the button scripts are parsed (each on its own thread) and the closures they started have run. */
    private static void settle() throws Exception {
        // The first settle lets the parser threads start, the joins wait for parsing to end, and
        // the second settle lets the work those scripts started finish.
        Fixture.settle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Parser of Groovy button script")) {
                t.join();
            }
        }
        Fixture.settle();
    }

    private String selectedRows() {
        // The text the default script is expected to write, built from the ids of the result set's
        // selected rows.
        return "Selected rows: " + f.sample.resultSet.getRootVertexState().getSelectedRowsIds();
    }

    private String press() throws Exception {
        // Cleared first so the returned text holds only what this click wrote; a script that does
        // nothing therefore yields the empty string.
        StatusDisplayer.getDefault().setStatusText("");
        onEdt(() -> {
            button.doClick();
            return null;
        });
        settle();
        return StatusDisplayer.getDefault().getStatusText();
    }

    @Test
    public void aNewButtonIsNamedGetsTheDefaultScriptAndRunsItsClosures() throws Exception {
        // The constructor's drop showed exactly one dialog, the name input.
        assertEquals(1, Fixture.Dialogs.SHOWN.size());
        assertTrue(Fixture.Dialogs.SHOWN.get(0) instanceof NotifyDescriptor.InputLine);
        assertEquals("Selection", button.getText());
        assertEquals(ButtonWidgetFactory.getDefaultScript(), w.getWidgetSettings().getScript());
        assertNull("cancelling the name dialog adds no button", drop(null));

        assertEquals("INIT ran once the form had data", selectedRows(), button.getToolTipText());
        // The click writes the button's name, then the selected-rows text with a lower-case s:
        // substring(1) drops the leading S of "Selected rows".
        assertEquals("Selection pressed, s" + selectedRows().substring(1), press());
        // Moving one row runs the script's ON_CHANGE closure, which rewrites the tooltip for the
        // new selection.
        f.move(1);
        settle();
        assertEquals("ON_CHANGE ran on the move", selectedRows(), button.getToolTipText());
    }

    @Test
    public void theScriptEditorRefusesAScriptThatDoesNotCompileAndSuchAScriptDoesNothing() throws Exception {
        // The closure is never closed, so this script cannot compile.
        String broken = "evaluate = { widget -> ";
        List<String> refusals = new ArrayList<>();
        Fixture.editProperty(w, "script", (property, editor) -> {
            try {
                // The editor throws IllegalArgumentException on text that does not compile. The
                // message is collected so the test can check its wording instead of failing.
                editor.setAsText(broken);
            } catch (IllegalArgumentException e) {
                refusals.add(e.getMessage());
            }
        });
        assertEquals(1, refusals.size());
        assertTrue(refusals.get(0), refusals.get(0).startsWith("The script does not compile:") && refusals.get(0).contains("Unexpected input"));
        assertEquals(ButtonWidgetFactory.getDefaultScript(), w.getWidgetSettings().getScript());

        Fixture.editProperty(w, "script", (property, editor) -> {
            editor.setAsText("evaluate = { widget -> org.openide.awt.StatusDisplayer.default.statusText = 'edited' }");
            // The accepted value is written into the widget through the property, and the new
            // script's evaluate closure then runs on a click.
            property.setValue(editor.getValue());
        });
        settle();
        assertEquals("the accepted script runs", "edited", press());

        // a form saved with a broken script
        onEdt(() -> {
            // Setting the broken script straight on the settings skips the editor's check. A click
            // then runs nothing, so the status text stays empty.
            w.getWidgetSettings().setScript(broken);
            return null;
        });
        settle();
        assertEquals("", press());
    }

    @Test
    public void aScriptReplacedWhileItIsStillParsedRunsItsOwnInitAndDestroy() throws Exception {
        StatusDisplayer.getDefault().setStatusText("");
        onEdt(() -> {
            // Both setScript calls run in one EDT task, so the second script replaces the first
            // while the first may still be parsing.
            w.getWidgetSettings().setScript(noting("a", "A"));
            w.getWidgetSettings().setScript(noting("b", "B"));
            return null;
        });
        settle();
        // The letters are sorted because the parser threads finish in no fixed order. "Aab" means
        // the first script's init and destroy both ran, and so did the second script's init, but
        // not its destroy.
        char[] ran = StatusDisplayer.getDefault().getStatusText().toCharArray();
        Arrays.sort(ran);
        assertEquals("the init and destroy of the first script, the init of the second", "Aab", new String(ran));
    }

    /** A script whose init and destroy add the texts to the status text. */
    private static String noting(String init, String destroy) {
        // Each closure appends its letter to the status text instead of replacing it, so every run
        // stays visible.
        return "init = { widget -> org.openide.awt.StatusDisplayer.default.statusText += '" + init + "' }\n"
                + "destroy = { widget -> org.openide.awt.StatusDisplayer.default.statusText += '" + destroy + "' }";
    }
}
