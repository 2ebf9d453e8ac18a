/*
 * Tests the label widget in three ways: creating one through its factory dialog, changing its text
 * with the customize action, and setting its image in the property editor. The factory and
 * customize paths both show a CustomizeLabelPanel, which is answered by answer. answer lets a test
 * edit the panel and then picks OK only if the panel has enabled it. create returns null when no
 * label was made, and the tests use this to check refused and cancelled dialogs.
 */
package com.im.ijc.widgets.label;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.example.FormExample;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;

import org.junit.After;
import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.lookup.Lookups;

public class WBLabelTest {

    private final SampleForm f;

    public WBLabelTest() throws Exception {
        f = new SampleForm();
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    private static JLabel shown(IJCWidget w) {
        return Fixture.find(w.getBrowseModeComponent(), JLabel.class);
    }

    /** Answers the label dialog: the edit on its panel, then OK when enabled (else the dialog is closed). */
    private static void answer(Function<CustomizeLabelPanel, Object> edit) {
        Fixture.Dialogs.answer = d -> {
            CustomizeLabelPanel panel = (CustomizeLabelPanel) d.getMessage();
            Object option = edit.apply(panel);
            Fixture.pump();
            JButton ok = (JButton) panel.getOkButton();
            // An explicit option returned by the edit wins; otherwise OK is chosen only when
            // enabled, and a disabled OK makes the dialog count as closed.
            return option != null ? option : ok.isEnabled() ? ok : NotifyDescriptor.CLOSED_OPTION;
        };
    }

    /** A label made by the factory and placed on the form, or null when its dialog was not confirmed. */
    private IJCWidget.DesignerHandle create() throws Exception {
        return onEdt(() -> {
            IJCWidget.DesignerHandle w = FormExample.createWidget(f.sample, "labelWidgetFactory", null);
            // The factory returns null when its dialog is not confirmed, so only a made label is
            // added to the form.
            if (w != null) {
                f.form.addWidget(w);
            }
            return w;
        });
    }

    @Test
    public void theCreateDialogTakesTextLinkOrImage() throws Exception {
        answer(p -> {
            p.setLabelText("Acids\n& bases");
            return null;
        });
        // Each line ends in a br, the last one too, and the ampersand is escaped, because the text
        // is shown as HTML.
        assertEquals("<html>Acids<br>&amp; bases<br></html>", shown(create()).getText());

        answer(p -> {
            p.setLabelText("Sources");
            p.setLabelUrl("https://example.org/sources");
            return null;
        });
        // With a link, the text is wrapped in an anchor whose href is empty.
        assertEquals("<html><a href=''>Sources</a></html>", shown(create()).getText());

        File png = File.createTempFile("label", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        answer(p -> {
            // The first radio button is taken as the from-file choice, and the path is typed into
            // the text field that shares its parent.
            JRadioButton fromFile = Fixture.find(p, JRadioButton.class);
            Fixture.find(fromFile.getParent(), JTextField.class).setText(png.getPath());
            return null;
        });
        JLabel image = shown(create());
        // The icon width matches the 12 by 8 image written above, so the file was read.
        assertEquals(12, image.getIcon().getIconWidth());

        answer(p -> null);
        assertNull("without text or image OK stays disabled and no label is made", create());
        answer(p -> {
            p.setLabelText("Dropped");
            // Cancel makes no label, even though the text would have enabled OK.
            return NotifyDescriptor.CANCEL_OPTION;
        });
        assertNull(create());
    }

    @Test
    public void customizeLabelChangesTheText() throws Exception {
        WBLabel w = f.widget(WBLabel.class);
        assertEquals("Compounds", shown(w).getText());
        String[] before = new String[1];
        answer(p -> {
            for (JTextArea text : Fixture.findAll(p, JTextArea.class)) {
                // Only the text area inside a scroll viewport holds the label text; any other text
                // area leaves before unchanged.
                before[0] = text.getParent() instanceof JViewport ? text.getText() : before[0];
            }
            p.setLabelText("Compounds of 2021");
            return null;
        });
        // The customize action is context aware: it finds the widget through a node whose lookup
        // holds a cookie returning w.
        AbstractNode node = new AbstractNode(Children.LEAF, Lookups.singleton((IJCWidgetCookie) () -> w));
        onEdt(() -> {
            w.getActions().iterator().next().createContextAwareInstance(Lookups.singleton(node))
                    .actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, "customize"));
            return null;
        });
        assertEquals("the dialog starts from the label's text", "Compounds", before[0]);
        assertEquals("Compounds of 2021", shown(w).getText());
    }

    @Test
    public void theImageEditorShowsWhyAPathIsNoImageAndTheLabelKeepsItsImage() throws Exception {
        WBLabel w = f.widget(WBLabel.class);
        File png = File.createTempFile("label", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        List<String> errors = new ArrayList<>();
        for (String typed : new String[] {png.getPath(), "x"}) {
            Fixture.editProperty(w, "image", (property, editor) -> {
                Component custom = editor.getCustomEditor();
                JTextField location = Fixture.find(custom, JTextField.class);
                // Inserting at the end of the current text means the second pass appends x to the
                // path left by the first pass, so the editor is given the path plus x.
                location.getDocument().insertString(location.getText().length(), typed, null);
                errors.add(Fixture.find(custom, JTextArea.class).getText());
                // The editor's value is set even when the image cannot be read, yet the label
                // still shows the last good image.
                property.setValue(editor.getValue());
            });
        }
        assertEquals("", errors.get(0));
        assertTrue(errors.get(1), errors.get(1).startsWith("Cannot read the image " + png.getPath() + "x: "));
        assertEquals("the label keeps its image", 12, shown(w).getIcon().getIconWidth());
    }
}
