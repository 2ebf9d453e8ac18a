/*
 * Checks the canvas widget when no licence is present. Browse mode shows only the no-licence
 * label, and neither the script nor a CanvasWidgetHandler ever runs, even after the script, config
 * and eventHandler properties change. SCRIPT and Recorder both write into the public CALLS list,
 * which the script reaches by the test class's name, so an empty list at the end proves nothing
 * ran. use drives every path that would call them: a switch to design and back, a row move and a
 * paint into an off-screen image. The config property must hold a JSON object; any other text
 * shows an error dialog and leaves the config null.
 */
package com.im.ijc.widgets.canvas;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.ijc.core.api.canvas.CanvasWidgetHandler;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

public class CanvasWidgetTest {

    /** What the canvas ran of the scripts and handlers below. */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    /** A handler that notes its callbacks. */
    public static final class Recorder implements CanvasWidgetHandler {

        @Override
        public void onInit(IJCWidget widget, JComponent canvas, Map<String, Object> config) {
            CALLS.add("handler onInit");
        }

        @Override
        public void onVertexStateChange(IJCWidget widget, JComponent canvas) {
            CALLS.add("handler onVertexStateChange");
        }

        @Override
        public void onPaintComponent(IJCWidget widget, JComponent canvas, Graphics g) {
            CALLS.add("handler onPaintComponent");
        }
    }

    /**
     * Defines a note helper that adds "script " plus the event name to CALLS, and one closure per
     * canvas event. Each closure takes the same arguments as the handler method for that event,
     * for example onVSChange takes the widget and the canvas.
     */
    private static final String SCRIPT = "def note(what) { " + CanvasWidgetTest.class.getName() + ".CALLS.add('script ' + what) }\n"
            + "onInit = { w, c, config -> note('onInit') }\n"
            + "onVSChange = { w, c -> note('onVSChange') }\n"
            + "onPaintComponent = { w, c, g -> note('onPaintComponent') }\n";

    private final SampleForm f;
    private final CanvasWidget w;

    public CanvasWidgetTest() throws Exception {
        // Emptied per instance, since JUnit builds a fresh test object for each test method.
        CALLS.clear();
        f = new SampleForm();
        w = f.widget(CanvasWidget.class);
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    /**
     * Returns the text of the JLabel found inside the component, or null when there is none.
     */
    private static String label(JComponent c) {
        JLabel label = Fixture.find(c, JLabel.class);
        return label == null ? null : label.getText();
    }

    /** Switches to design and back to browse, moves to the next row and paints the canvas. */
    private void use() throws Exception {
        f.mode(ViewMode.DESIGN);
        f.mode(ViewMode.BROWSE);
        f.move(1);
        onEdt(() -> {
            JComponent c = w.getBrowseModeComponent();
            c.setSize(200, 100);
            // Sized to match the 200 by 100 image and painted into it directly, so the paint path
            // runs without a visible window.
            c.paint(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
            return null;
        });
        Fixture.settle();
    }

    @Test
    public void withoutLicenceBrowseShowsTheMessageAndRunsNoScriptOrHandlerAlsoAfterItsPropertiesChange() throws Exception {
        f.mode(ViewMode.DESIGN);
        // Design mode shows the design-mode label, and browse mode shows the no-licence label.
        assertEquals(NbBundle.getMessage(CanvasWidget.class, "LBL_DesignMode"), label(w.getBuildModeRenderer()));
        f.mode(ViewMode.BROWSE);
        String noLicence = NbBundle.getMessage(CanvasWidget.class, "LBL_NoLicense");
        assertEquals(noLicence, label(w.getBrowseModeComponent()));

        // After each property change, use() runs every event again, so any script or handler call
        // would show up in CALLS.
        Fixture.editProperty(w, "script", (property, editor) -> property.setValue(SCRIPT));
        use();
        Fixture.editProperty(w, "config", (property, editor) -> property.setValue("{\"size\": 3}"));
        use();
        Fixture.editProperty(w, "eventHandler", (property, editor) -> property.setValue(Recorder.class.getName()));
        use();

        CanvasSettings settings = w.getWidgetSettings();
        assertEquals("the properties changed", SCRIPT, settings.getScript());
        // The config text was parsed into a map whose "size" value is the Integer 3.
        assertEquals(3, settings.getConfigAsMap().get("size"));
        assertEquals(Recorder.class.getName(), settings.getEventHandler());
        assertEquals(noLicence, label(w.getBrowseModeComponent()));
        assertEquals("[]", CALLS.toString());
    }

    @Test
    public void itsConfigRefusesTextThatIsNotAJsonObject() throws Exception {
        // A JSON array, an unfinished object and the empty string are each refused. The last
        // dialog shown names the refused text, and the config stays null.
        for (String config : new String[]{"[1, 2]", "{\"size\": ", ""}) {
            Fixture.editProperty(w, "config", (property, editor) -> property.setValue(config));
            NotifyDescriptor last = Fixture.Dialogs.SHOWN.get(Fixture.Dialogs.SHOWN.size() - 1);
            assertEquals("Invalid JSON map format: " + config, last.getMessage());
            assertNull(w.getWidgetSettings().getConfig());
        }
        Fixture.editProperty(w, "config", (property, editor) -> property.setValue("{\"size\": 3}"));
        assertEquals(3, w.getWidgetSettings().getConfigAsMap().get("size"));
        // The accepted object yields a map holding only the size entry.
        assertTrue(w.getWidgetSettings().getConfigAsMap().size() == 1);
    }
}
