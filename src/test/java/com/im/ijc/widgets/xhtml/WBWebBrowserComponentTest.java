/*
 * Tests the web browser widget, which renders a field's value as a page in browse mode and edits
 * it in a text pane that replaces the page. Helpers find the widget by its first bound field or
 * add a new one through the factory, read the rendered text or the special-value label, and return
 * the editor only while it is editable and showing, so null means no edit is open. Typing, link
 * clicks and file choice are simulated on the event thread, followed by a settle. The tests cover
 * the fields the bind dialog offers, links opened and logged through DesktopURLDisplayer, Enter,
 * Esc and refused text, event scripts, binary fields and query mode. The script and EDITED are
 * reset after each test along with the form.
 */
package com.im.ijc.widgets.xhtml;

import static com.im.ijc.widgets.Fixture.find;
import static com.im.ijc.widgets.Fixture.key;
import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.util.DesktopURLDisplayer;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.example.FormExample;
import com.im.ijc.scripting.api.Scripts;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;
import org.openide.actions.DeleteAction;
import org.openide.util.actions.SystemAction;

public class WBWebBrowserComponentTest {

    /**
     * Id under which the provider finds the widget factory, both for adding widgets and for the
     * bind dialog.
     */
    private static final String FACTORY_ID = "webBrowserWidgetFactory";

    /**
     * Key in Scripts under which script() stores the event closures and close() puts null.
     */
    private static final String SCRIPT_NAME = "defaultTextFieldScript";

    /** The values the widget's afterEdit closure received. */
    public static final List<Object> EDITED = new CopyOnWriteArrayList<>();

    private final SampleForm f;

    public WBWebBrowserComponentTest() throws Exception {
        f = new SampleForm();
    }

    @After
    public void close() throws Exception {
        // Runs after every test so a script or edited values from one test do not reach the next.
        Scripts.put(SCRIPT_NAME, null);
        EDITED.clear();
        f.close();
    }

    /** The web browser widget of the form bound to the field. */
    private WBWebBrowserComponent widget(String fieldId) {
        for (IJCWidget w : f.form.getWidgets()) {
            // Matches on the first bound field only, and an AssertionError makes a missing widget
            // fail the test with the field's id.
            if (w instanceof WBWebBrowserComponent && w.getBoundFields().get(0).getId().equals(fieldId)) {
                return (WBWebBrowserComponent) w;
            }
        }
        throw new AssertionError("no web browser widget for " + fieldId);
    }

    /** A web browser widget bound to the field, joined to the form as the host does it. */
    private WBWebBrowserComponent add(DesignerHandleDescriptor descriptor) throws Exception {
        WBWebBrowserComponent w = onEdt(() -> {
            // Made by the factory found through FACTORY_ID and given bounds of 300 by 150 at
            // 10,800 before the form takes it.
            IJCWidget.DesignerHandle h = IJCWidgetFactoriesProvider.getDefault().findFactoryById(FACTORY_ID).createWidget(descriptor);
            h.getFormData().setBounds(new Rectangle(10, 800, 300, 150));
            f.form.addWidget(h);
            return (WBWebBrowserComponent) h;
        });
        Fixture.settle();
        return w;
    }

    private WBWebBrowserComponent add(String fieldId) throws Exception {
        // A fresh random id keeps each added widget distinct, bound to exactly the one named
        // field.
        return add(DesignerHandleDescriptor.of(UUID.randomUUID().toString(), FACTORY_ID, f.sample.view, null,
                Collections.<DFField>singletonList(f.sample.field(fieldId))));
    }

    /** The text the widget shows in browse mode: the rendered page, or the label of a special value. */
    private static String shown(WBWebBrowserComponent w) throws Exception {
        return onEdt(() -> {
            JEditorPane page = page(w);
            if (page != null) {
                // Whitespace is trimmed from the rendered text; without a page, the label text
                // such as "<no data>" is returned.
                return page.getDocument().getText(0, page.getDocument().getLength()).trim();
            }
            return find(w.getBrowseModeComponent(), JLabel.class).getText();
        });
    }

    /** The renderer's page the widget shows in browse mode, or null. */
    private static JEditorPane page(WBWebBrowserComponent w) {
        for (JEditorPane p : Fixture.findAll(w.getBrowseModeComponent(), JEditorPane.class)) {
            // The editor is a JTextPane, which is also a JEditorPane, so it is skipped to reach
            // the renderer's page.
            if (!(p instanceof JTextPane)) {
                return p;
            }
        }
        return null;
    }

    /** The text editor while the widget edits, else null. */
    private static JTextPane editor(WBWebBrowserComponent w) throws Exception {
        return onEdt(() -> {
            JTextPane pane = find(w.getBrowseModeComponent(), JTextPane.class);
            // Null unless the pane is both editable and showing, which lets tests assert that an
            // edit ended.
            return pane != null && pane.isEditable() && pane.isShowing() ? pane : null;
        });
    }

    private static void type(JTextComponent c, String text, int keyCode) throws Exception {
        onEdt(() -> {
            if (text != null) {
                c.setText(text);
            }
            if (keyCode != 0) {
                key(c, keyCode, 0);
            }
            return null;
        });
        Fixture.settle();
    }

    /** Clicks the rendered page once at the text position of the link text. */
    private static void clickLink(WBWebBrowserComponent w, String linkText) throws Exception {
        onEdt(() -> {
            JEditorPane page = page(w);
            String text = page.getDocument().getText(0, page.getDocument().getLength());
            // Aims two characters into the link text so the click lands inside the link; the y is
            // the middle of that character's height.
            Rectangle r = page.modelToView2D(text.indexOf(linkText) + 2).getBounds();
            page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, r.x, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    @Test
    public void bindDialogOffersWebFieldsAndBrowseModeShowsTheSelectedRow() throws Exception {
        List<String> offered = new ArrayList<>();
        // Records which of the seven fields the bind dialog offers as buttons, then picks cpd_page
        // as the answer.
        Fixture.Dialogs.answer = d -> {
            for (String id : new String[]{"cpd_url", "cpd_page", "cpd_name", "cpd_synonyms", "cpd_mw", "cpd_image", "cpd_structure"}) {
                if (Fixture.pick(d, f.sample.field(id)) instanceof JButton) {
                    offered.add(id);
                }
            }
            return Fixture.pick(d, f.sample.field("cpd_page"));
        };
        IJCWidgetFactory<?> factory = IJCWidgetFactoriesProvider.getDefault().findFactoryById(FACTORY_ID);
        Optional<DesignerHandleDescriptor> bound = onEdt(() -> factory.askRebind(DesignerHandleDescriptor.of(UUID.randomUUID().toString(),
                FACTORY_ID, f.sample.view, null, Collections.<DFField>emptyList()), Collections.<DFField>emptyList()));
        // Only the four text fields are offered; the number, image and structure fields are not.
        assertEquals(new TreeSet<>(List.of("cpd_url", "cpd_page", "cpd_name", "cpd_synonyms")), new TreeSet<>(offered));
        WBWebBrowserComponent page = add(bound.get());
        // The HTML of cpd_page renders as text lines starting with the name.
        assertTrue("the HTML page is shown as HTML", shown(page).startsWith("Aspirin\nPain reliever"));

        WBWebBrowserComponent link = widget("cpd_url");
        assertEquals("https://en.wikipedia.org/wiki/Aspirin", shown(link));
        f.move(1);
        assertEquals("https://en.wikipedia.org/wiki/Caffeine", shown(link));
        assertTrue(shown(page).startsWith("Caffeine"));
        f.move(-1);
        assertEquals("https://en.wikipedia.org/wiki/Aspirin", shown(link));

        // an empty value (stored through the editor) shows the no-data text
        onEdt(() -> {
            link.startEdit();
            return null;
        });
        // Enter on empty editor text stores null, and the widget then shows the no-data label.
        type(editor(link), "", KeyEvent.VK_ENTER);
        assertNull(f.value(0, "cpd_url"));
        assertEquals("<no data>", shown(link));
    }

    @Test
    public void clickingALinkOpensItThroughTheUrlDisplayer() throws Exception {
        List<Object> opened = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Each log record counts as one opened link: the first parameter when there is
                // one, else the message.
                opened.add(r.getParameters() == null ? r.getMessage() : r.getParameters()[0].toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger log = Logger.getLogger(DesktopURLDisplayer.class.getName());
        log.addHandler(handler);
        try {
            // Clicks the link in row 0's cpd_url value, then the link inside row 2's page.
            clickLink(widget("cpd_url"), "wikipedia");
            f.move(2);
            clickLink(widget("cpd_page"), "https:");
            Fixture.settle();
            assertEquals(List.of("https://en.wikipedia.org/wiki/Aspirin", "https://en.wikipedia.org/wiki/Paracetamol"), opened);
        } finally {
            // The logger is shared by the whole runtime, so the handler is always removed.
            log.removeHandler(handler);
        }
    }

    @Test
    public void editorStoresCancelsWithEscAndKeepsRefusedText() throws Exception {
        WBWebBrowserComponent w = widget("cpd_url");
        onEdt(() -> {
            Fixture.click(page(w), 2, MouseEvent.BUTTON1);
            return null;
        });
        JTextPane editor = editor(w);
        assertEquals("a double click opens the editor with the value", "https://en.wikipedia.org/wiki/Aspirin", editor.getText());
        type(editor, "https://example.org/aspirin", KeyEvent.VK_ENTER);
        assertEquals("https://example.org/aspirin", f.value(0, "cpd_url"));
        assertNull("Enter closes the editor", editor(w));
        // Once the editor closes, the Delete key in its input map leads back to the host's
        // DeleteAction.
        Object deleteKey = editor.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        assertSame("Delete is bound to the delete action again", SystemAction.get(DeleteAction.class), editor.getActionMap().get(deleteKey));
        assertEquals("https://example.org/aspirin", shown(w));
        assertNotNull("the page keeps its scroll pane", find(w.getBrowseModeComponent(), JScrollPane.class));

        // F2 (the host's edit action starts the edit), Esc cancels
        onEdt(() -> {
            w.startEdit();
            return null;
        });
        type(editor(w), "https://example.org/other", KeyEvent.VK_ESCAPE);
        assertNull(editor(w));
        assertEquals("https://example.org/aspirin", f.value(0, "cpd_url"));

        // text the URL field's convertor refuses is red and not stored
        onEdt(() -> {
            w.startEdit();
            return null;
        });
        // The URL field's convertor refuses this text, so it turns red, the stored value stays,
        // and the editor stays open.
        type(editor(w), "not a link", KeyEvent.VK_ENTER);
        assertEquals(Color.RED, editor(w).getForeground());
        assertEquals("https://example.org/aspirin", f.value(0, "cpd_url"));
        JTextPane refused = editor(w);
        onEdt(() -> {
            refused.setCaretPosition(0);
            return null;
        });
        // With the caret at 0, Delete removes the "n", leaving "ot a link".
        type(refused, null, KeyEvent.VK_DELETE);
        assertEquals("Delete still deletes in the refused text", "ot a link", refused.getText());
        type(editor(w), null, KeyEvent.VK_ESCAPE);

        // the name is required: empty text is refused, red, not stored, and the editor stays
        WBWebBrowserComponent name = add("cpd_name");
        onEdt(() -> {
            name.startEdit();
            return null;
        });
        type(editor(name), "", KeyEvent.VK_ENTER);
        assertEquals(Color.RED, editor(name).getForeground());
        assertEquals("Aspirin", f.value(0, "cpd_name"));
        type(editor(name), "ASA", 0);
        // Valid text goes back to a new JTextPane's default foreground.
        assertEquals("valid text is no longer red", new JTextPane().getForeground(), editor(name).getForeground());
        type(editor(name), null, KeyEvent.VK_ENTER);
        assertEquals("ASA", f.value(0, "cpd_name"));
    }

    private static void script(boolean doubleClickHandled, boolean editVetoed) {
        // Builds three closures: afterEdit adds props.value to EDITED, onDoubleClick returns
        // doubleClickHandled, and beforeEdit returns editVetoed.
        Scripts.put(SCRIPT_NAME, "afterEdit = { props, scriptable -> " + WBWebBrowserComponentTest.class.getName() + ".EDITED.add(props.value) }\n"
                + "onDoubleClick = { props, scriptable -> " + doubleClickHandled + " }\n"
                + "beforeEdit = { props, scriptable -> " + editVetoed + " }\n");
    }

    @Test
    public void eventScriptsRunOnDoubleClickAndAroundTheEdit() throws Exception {
        WBWebBrowserComponent w = widget("cpd_url");
        // With the double click answered true, no editor opens, but startEdit still edits and
        // afterEdit records the stored value.
        script(true, false);
        onEdt(() -> {
            Fixture.click(page(w), 2, MouseEvent.BUTTON1);
            return null;
        });
        assertNull("onDoubleClick answering true stops the edit", editor(w));
        onEdt(() -> {
            w.startEdit();
            return null;
        });
        type(editor(w), "https://example.org/aspirin", KeyEvent.VK_ENTER);
        assertEquals(List.of("https://example.org/aspirin"), EDITED);

        // beforeEdit returning true blocks startEdit from opening the editor.
        script(false, true);
        onEdt(() -> {
            w.startEdit();
            return null;
        });
        assertNull("beforeEdit answering true stops the edit", editor(w));
    }

    @Test
    public void binaryFieldStoresTheChosenFileAndDownloadGivesItBack() throws Exception {
        // Four known bytes in a temporary file that is removed when the JVM exits.
        byte[] bytes = {1, 2, 3, 42};
        File file = File.createTempFile("xhtml", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        WBWebBrowserComponent w = add("cpd_image");
        assertNull("nothing stored yet", w.getDataFile());
        choose(w, file);
        assertArrayEquals(bytes, (byte[]) f.value(0, "cpd_image"));
        assertTrue(w.isSelectionDownloadable());
        assertArrayEquals(bytes, w.getDataFile());
    }

    @Test
    public void binaryFieldWarnsOfAChosenFileThatIsNotThere() throws Exception {
        // A path in the temporary directory that is never created, so choosing it must raise the
        // warning and store nothing.
        File file = new File(System.getProperty("java.io.tmpdir"), "no such file.bin");
        WBWebBrowserComponent w = add("cpd_image");
        choose(w, file);
        assertEquals("The value could not be set: " + file.getPath(),
                Fixture.Dialogs.SHOWN.get(Fixture.Dialogs.SHOWN.size() - 1).getMessage());
        assertNull(f.value(0, "cpd_image"));
    }

    /** Starts the edit of the binary field's widget and picks the file in the file chooser dialog once it shows. */
    private static void choose(WBWebBrowserComponent w, File file) throws Exception {
        // Polls every 50 ms for a showing dialog that holds a file chooser, stops itself, then
        // selects the file and approves.
        Timer chooser = new Timer(50, null);
        chooser.addActionListener(e -> {
            for (Window win : Window.getWindows()) {
                if (win instanceof JDialog && win.isShowing() && find(win, JFileChooser.class) != null) {
                    chooser.stop();
                    JFileChooser fc = find(win, JFileChooser.class);
                    fc.setSelectedFile(file);
                    fc.approveSelection();
                }
            }
        });
        onEdt(() -> {
            // The timer starts in the same event-thread task before startEdit, so it is already
            // running when the file dialog opens.
            chooser.start();
            w.startEdit();
            return null;
        });
        Fixture.settle();
    }

    @Test
    public void queryTextBecomesAConditionAndEnterRunsTheQuery() throws Exception {
        WBWebBrowserComponent w = widget("cpd_url");
        f.mode(ViewMode.QUERY);
        JTextComponent query = (JTextComponent) w.getQueryEditComponent();
        // "is null x" is refused and turns red; "contains  Caffeine", with two spaces, is
        // accepted, turns black and keeps the text exactly as typed.
        type(query, "is null x", 0);
        assertEquals("refused text is red", Color.RED, query.getForeground());
        type(query, "contains  Caffeine", 0);
        assertEquals(Color.BLACK, query.getForeground());
        assertEquals("typing is not overwritten by the query it made", "contains  Caffeine", onEdt(query::getText));
        // Enter runs the query, which leaves one row, and browse mode then shows that row's link.
        type(query, null, KeyEvent.VK_ENTER);
        assertEquals(1, f.sample.resultSet.getRootVertexState().getSize());
        f.mode(ViewMode.BROWSE);
        assertEquals("https://en.wikipedia.org/wiki/Caffeine", shown(w));
    }
}
