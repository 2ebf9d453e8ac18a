/*
 * Drives the example form from the test thread and checks what the user sees. Each test builds a
 * fresh SampleForm, then triggers the Widget Properties action, popup menu items or mouse moves on
 * the event thread, settles, and checks widget settings, bound fields, tool tips or screen pixels.
 * Most dialogs are answered off screen through Fixture.Dialogs.answer, which a test sets before
 * the action that opens them. The property sheet tests switch Dialogs to on-screen mode and
 * instead find components in the real dialogs, polling with waitUntil because those dialogs open
 * asynchronously.
 */
package com.im.ijc.widgets;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.chemaxon.ijc.form.api.Border;
import com.im.ijc.core.api.actions.IJCWidgetPropertiesAction;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.example.FormExample;
import com.im.ijc.widgets.Fixture.SampleForm;
import com.im.ijc.widgets.abstractwidget.WidgetSettingsWithRenderer;
import com.im.ijc.widgets.text.WBTextField;
import com.im.ijc.widgets.chart.histogram.Histogram;
import com.im.ijc.widgets.label.WBLabel;
import com.im.ijc.widgets.abstractwidget.WidgetToolTip;
import com.im.ijc.widgets.common.CommonWidgetsUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.FeatureDescriptor;
import java.beans.PropertyEditor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import org.junit.After;
import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.explorer.ExplorerManager;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

public class WidgetPropertiesAndToolTipTest {

    private final SampleForm f;

    public WidgetPropertiesAndToolTipTest() throws Exception {
        f = new SampleForm();
    }

    @After
    public void close() throws Exception {
        // Disposes only the form's frame; on-screen dialogs are closed by the tests that open
        // them.
        f.close();
    }

    /** Picks the border type in the border property's editor of the properties dialog, as on its property sheet. */
    private static void setBorderType(Object dialogPanel, Border.BorderType type) {
        // Runs inside a dialog answer, on whatever thread notify runs on.
        try {
            Node settings = ((ExplorerManager.Provider) dialogPanel).getExplorerManager().getRootContext();
            Node.Property<Object> p = Fixture.property(settings, "border");
            PropertyEditor editor = p.getPropertyEditor();
            editor.setValue(p.getValue());
            // The first combo box of the custom editor is taken as the border type choice.
            Fixture.find(editor.getCustomEditor(), JComboBox.class).setSelectedItem(type);
            // Copies the editor's value into the property, as the sheet does when editing ends.
            p.setValue(editor.getValue());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void thePropertiesDialogChangesTheWidgetsBorder() throws Exception {
        IJCWidget w = f.widget(WBTextField.class);
        // The answer picks a line border, then presses the first option as OK.
        Fixture.Dialogs.answer = d -> {
            setBorderType(d.getMessage(), Border.BorderType.LINE);
            return d.getOptions()[0];
        };
        // The same cookie context that Fixture.editProperty builds, opened here with a custom
        // answer.
        AbstractNode node = new AbstractNode(Children.LEAF, Lookups.singleton((IJCWidgetCookie) () -> w));
        onEdt(() -> {
            SystemAction.get(IJCWidgetPropertiesAction.class).createContextAwareInstance(Lookups.singleton(node))
                    .actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, "properties"));
            return null;
        });
        Fixture.settle();
        // The check is that choosing the line border type gives the browse component a
        // MatteBorder.
        assertTrue(w.getBrowseModeComponent().getBorder() instanceof MatteBorder);
    }

    @Test
    public void hoveringShowsTheToolTipFieldOfTheRow() throws Exception {
        // A new text field bound to cpd_name, with a tool tip showing cpd_mw, is built and added
        // to the form on the event thread.
        IJCWidget.DesignerHandle w = onEdt(() -> {
            IJCWidget.DesignerHandle tf = FormExample.createWidget(f.sample, "textFieldWidgetFactory", sample -> {
                WidgetSettingsWithRenderer<Object> settings = CommonWidgetsUtils.createWidgetSettingsWithRenderer("textFieldWidgetFactory");
                settings.setToolTip(new WidgetToolTip(sample.field("cpd_mw")));
                return settings;
            }, "cpd_name");
            f.form.addWidget(tf);
            return tf;
        });
        Fixture.settle();
        // The expected texts are the sample's mol weights for the first row, then for the next row
        // after moving one forward.
        assertEquals("Mol weight: 180.16", hover(w));
        f.move(1);
        assertEquals("Mol weight: 194.19", hover(w));
    }

    @Test
    public void theToolTipEditorOffersTheFieldsOfTheFocusedWidgetsEntity() throws Exception {
        WBTextField w = f.widget(WBTextField.class);
        // Focus is requested first because the tool tip editor should offer the entity of the
        // focused widget; the returned boolean is ignored.
        onEdt(() -> Fixture.find(w.getBrowseModeComponent(), JTextPane.class).requestFocusInWindow());
        Fixture.settle();
        List<Object> offered = new ArrayList<>();
        // The edit only reads the combo's items and writes nothing, so pressing OK leaves the tool
        // tip unchanged.
        Fixture.editProperty(w, "toolTip", (property, editor) -> {
            JComboBox<?> fields = Fixture.find(editor.getCustomEditor(), JComboBox.class);
            for (int i = 0; i < fields.getItemCount(); i++) {
                offered.add(fields.getItemAt(i));
            }
        });
        // containsAll allows the combo to offer more fields; the failure message lists everything
        // offered.
        assertTrue(offered.toString(), offered.containsAll(Arrays.asList(f.sample.field("cpd_name"), f.sample.field("cpd_mw"))));
    }

    @Test
    public void bindFieldInDesignModeRebindsTheWidgetToTheFieldPickedInItsFactorysDialog() throws Exception {
        WBTextField w = f.widget(WBTextField.class);
        f.mode(ViewMode.DESIGN);
        // The first attempt cancels, so the binding must stay on the name field.
        Fixture.Dialogs.answer = d -> NotifyDescriptor.CANCEL_OPTION;
        bindField(w);
        assertEquals("cancelled: still the name", Arrays.asList(f.sample.field("cpd_name")), w.getBoundFields());
        Fixture.Dialogs.answer = d -> Fixture.pick(d, f.sample.field("cpd_mw"));
        bindField(w);
        // Back in browse mode, the browse component should show the first row's mol weight.
        f.mode(ViewMode.BROWSE);
        assertEquals(Arrays.asList(f.sample.field("cpd_mw")), w.getBoundFields());
        assertEquals("180.16", onEdt(() -> Fixture.find(w.getBrowseModeComponent(), JTextPane.class).getText()));
    }

    @Test
    public void aRightClickInDesignModeOpensTheDesignersMenuOnAnyWidgetAndAClickInBrowseModeActivatesTheWidget() throws Exception {
        f.mode(ViewMode.DESIGN);
        for (IJCWidget w : Arrays.asList(f.widget(WBTextField.class), f.widget(Histogram.class), f.widget(WBLabel.class))) {
            List<String> items = onEdt(() -> {
                List<String> texts = new ArrayList<>();
                // Right-presses at (20, 20) of the design renderer; the menu texts are read on the
                // event thread and the menus are closed.
                for (JMenuItem item : Fixture.popup(w.getBuildModeRenderer(), 20, 20)) {
                    texts.add(item.getText());
                }
                return texts;
            });
            // The widget's class name is the failure message, so the failing widget is named.
            assertEquals(w.getClass().getSimpleName(), "Bind Field...", items.get(0));
            // Only the label's menu has Customize Label after Widget Properties.
            assertEquals(w instanceof WBLabel ? Arrays.asList("Widget Properties...", "Customize Label") : Arrays.asList("Widget Properties..."),
                    items.subList(1, items.size()));
            // The same right press should also make this widget the form's activated one.
            assertSame(w, activeWidget());
        }
        f.mode(ViewMode.BROWSE);
        JComponent label = f.widget(WBLabel.class).getBrowseModeComponent();
        onEdt(() -> {
            // In browse mode a left press posted at (5, 5) of the label should activate the label.
            Fixture.post(label, MouseEvent.MOUSE_PRESSED, 5, 5, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
            Fixture.pump();
            return null;
        });
        assertSame(f.widget(WBLabel.class), activeWidget());
    }

    /** The widget of the form's activated node. */
    private IJCWidget activeWidget() {
        // Takes the first activated node and reads the widget from its cookie; with no activated
        // node, the array access throws.
        return f.form.getActivatedNodes()[0].getLookup().lookup(IJCWidgetCookie.class).getWidget();
    }

    @Test
    public void customizeLabelOfTheLabelsDesignMenuChangesItsText() throws Exception {
        WBLabel label = f.widget(WBLabel.class);
        f.mode(ViewMode.DESIGN);
        Fixture.Dialogs.answer = d -> {
            // The answer finds the text area that holds Compounds in the dialog's message,
            // replaces the text, then presses the first option.
            for (JTextArea text : Fixture.findAll((Component) d.getMessage(), JTextArea.class)) {
                if ("Compounds".equals(text.getText())) {
                    text.setText("Sample compounds");
                }
            }
            return d.getOptions()[0];
        };
        onEdt(() -> {
            Fixture.popupItem(label.getBuildModeRenderer(), 5, 5, "Customize Label").doClick();
            return null;
        });
        Fixture.settle();
        assertEquals("Sample compounds", label.getWidgetSettings().getText());
    }

    @Test
    public void afterBindFieldTheDesignViewOnScreenShowsTheNewTitle() throws Exception {
        WBTextField w = f.widget(WBTextField.class);
        f.mode(ViewMode.DESIGN);
        JComponent view = w.getBuildModeRenderer();
        Fixture.Dialogs.answer = d -> Fixture.pick(d, f.sample.field("cpd_mw"));
        onEdt(() -> {
            // below the title, so that the menu closing does not paint it again
            Fixture.popupItem(view, view.getWidth() / 2, view.getHeight() - 5, "Bind Field...").doClick();
            return null;
        });
        Fixture.settle();
        // The title strip is the top 20 pixels of the view, in screen coordinates.
        Rectangle title = onEdt(() -> new Rectangle(view.getLocationOnScreen(), new Dimension(view.getWidth(), 20)));
        // The strip is captured before the view repaints it. Equal pixels after paintImmediately
        // mean the screen already showed the title painted with the new binding.
        int[] shown = screen(title);
        onEdt(() -> {
            view.paintImmediately(0, 0, view.getWidth(), 20);
            return null;
        });
        assertTrue("the screen shows the title the view paints now (Mol weight)", Arrays.equals(shown, screen(title)));
    }

    /** The pixels on the screen in the rectangle, once all drawn so far has reached it. */
    private static int[] screen(Rectangle r) throws Exception {
        // sync flushes pending drawing to the screen, so the Robot capture sees everything painted
        // so far.
        onEdt(() -> {
            Toolkit.getDefaultToolkit().sync();
            return null;
        });
        // Pixels are read row by row with a scan width equal to the rectangle's width.
        return new Robot().createScreenCapture(r).getRGB(0, 0, r.width, r.height, null, 0, r.width);
    }

    @Test
    public void cancelInTheToolTipsEditorOfThePropertySheetKeepsTheToolTip() throws Exception {
        WBTextField w = f.widget(WBTextField.class);
        JTable sheet = propertySheet(w);
        // Picks cpd_hbd and then presses Cancel, so the widget must keep no tool tip field.
        pickInToolTipEditor(sheet, f.sample.field("cpd_hbd"), "Cancel");
        close(sheet);
        assertEquals(null, w.getWidgetSettings().getToolTipField());
    }

    @Test
    public void noneAndOkInTheToolTipsEditorOfThePropertySheetClearsTheToolTip() throws Exception {
        WBTextField w = f.widget(WBTextField.class);
        JTable sheet = propertySheet(w);
        // OK commits cpd_hbd; picking null (the <None> entry) with OK then clears the tool tip
        // again.
        pickInToolTipEditor(sheet, f.sample.field("cpd_hbd"), "OK");
        assertEquals(f.sample.field("cpd_hbd"), w.getWidgetSettings().getToolTipField());
        pickInToolTipEditor(sheet, null, "OK");
        close(sheet);
        assertEquals(null, w.getWidgetSettings().getToolTipField());
    }

    /** Widget Properties... of the widget's menu, on screen; its property sheet once it has its properties. */
    private static JTable propertySheet(WBTextField w) throws Exception {
        // On-screen mode stays set after this helper returns; the next SampleForm turns it off
        // again.
        Fixture.Dialogs.onScreen = true;
        JTextPane field = Fixture.find(w.getBrowseModeComponent(), JTextPane.class);
        // Clicked through invokeLater, not onEdt, so the test thread does not wait on the click
        // while the dialog it opens is still on screen.
        EventQueue.invokeLater(() -> Fixture.popupItem(field, 5, 5, "Widget Properties...").doClick());
        return shown(JTable.class);
    }

    /** Picks the field (null for <None>) in the Tool Tip's custom editor opened on the sheet, then the button. */
    private static void pickInToolTipEditor(JTable sheet, Object pick, String buttonText) throws Exception {
        // A one-element array lets the lambda record the row it finds.
        int[] toolTipRow = {-1};
        Fixture.waitUntil(() -> onEdt(() -> {
            // the sheet gets its properties a moment after it shows
            for (int row = 0; row < sheet.getRowCount(); row++) {
                // Column 0 holds the property itself. If several rows are named toolTip, the last
                // one is kept.
                toolTipRow[0] = "toolTip".equals(((FeatureDescriptor) sheet.getValueAt(row, 0)).getName()) ? row : toolTipRow[0];
            }
            return toolTipRow[0] >= 0;
        }));
        // Queued rather than run through onEdt, because the custom editor the key opens stays on
        // screen until a button closes it.
        EventQueue.invokeLater(() -> {
            sheet.setRowSelectionInterval(toolTipRow[0], toolTipRow[0]);
            // Ctrl+Space: the custom editor of the selected property, as its "..." button opens it
            Fixture.key(sheet, KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK);
        });
        // Takes the combo box of the first showing dialog, in window order, that has one.
        JComboBox<?> fields = shown(JComboBox.class);
        onEdt(() -> {
            fields.setSelectedItem(pick);
            // The button is looked up by its text in the editor's own window; clicking it closes
            // the editor.
            Fixture.button(SwingUtilities.getWindowAncestor(fields), buttonText).doClick();
            return null;
        });
        Fixture.settle();
    }

    private static void close(JTable sheet) throws Exception {
        onEdt(() -> {
            // Presses the Close button of the dialog that holds the sheet.
            Fixture.button(SwingUtilities.getWindowAncestor(sheet), "Close").doClick();
            return null;
        });
        Fixture.settle();
    }

    /** The first component of the type in a dialog on the screen; waits for it up to about 5 seconds. */
    private static <T extends Component> T shown(Class<T> type) throws Exception {
        List<T> found = new ArrayList<>();
        Fixture.waitUntil(() -> onEdt(() -> {
            for (Window window : Window.getWindows()) {
                // The isEmpty check stops collecting after the first dialog that holds a match.
                if (window instanceof JDialog && window.isShowing() && found.isEmpty()) {
                    found.addAll(Fixture.findAll(window, type));
                }
            }
            return !found.isEmpty();
        }));
        // waitUntil does not throw on timeout, so when nothing appears within about 5 seconds,
        // get(0) throws here.
        return found.get(0);
    }

    /** Bind Field... of the form's menu on a right-click on the widget in design mode. */
    private static void bindField(IJCWidget.DesignerHandle w) throws Exception {
        onEdt(() -> {
            // Right-presses at (5, 5) of the design renderer, then clicks the menu item; the
            // answer in force handles the factory's dialog.
            Fixture.popupItem(w.getBuildModeRenderer(), 5, 5, "Bind Field...").doClick();
            return null;
        });
        Fixture.settle();
    }

    /** The texts of the tool tip window shown on moving the mouse over the widget. */
    private static String hover(IJCWidget w) throws Exception {
        return onEdt(() -> {
            Component pane = Fixture.find(w.getBrowseModeComponent(), JTextPane.class);
            // A MOUSE_MOVED event is dispatched at the pane's centre, and the tool tip windows are
            // read in the same event-thread task right after it.
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
                    pane.getWidth() / 2, pane.getHeight() / 2, 0, false));
            return Fixture.toolTipTexts();
        });
    }
}
