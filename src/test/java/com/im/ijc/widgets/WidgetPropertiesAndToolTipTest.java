package com.im.ijc.widgets;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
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
import com.im.ijc.widgets.abstractwidget.WidgetToolTip;
import com.im.ijc.widgets.common.CommonWidgetsUtils;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyEditor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.JWindow;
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
        f.close();
    }

    /** Picks the border type in the border property's editor of the properties dialog, as on its property sheet. */
    private static void setBorderType(Object dialogPanel, Border.BorderType type) {
        try {
            Node settings = ((ExplorerManager.Provider) dialogPanel).getExplorerManager().getRootContext();
            Node.Property<Object> p = Fixture.property(settings, "border");
            PropertyEditor editor = p.getPropertyEditor();
            editor.setValue(p.getValue());
            Fixture.find(editor.getCustomEditor(), JComboBox.class).setSelectedItem(type);
            p.setValue(editor.getValue());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void thePropertiesDialogChangesTheWidgetsBorder() throws Exception {
        IJCWidget w = f.widget(WBTextField.class);
        Fixture.Dialogs.answer = d -> {
            setBorderType(d.getMessage(), Border.BorderType.LINE);
            return d.getOptions()[0];
        };
        AbstractNode node = new AbstractNode(Children.LEAF, Lookups.singleton((IJCWidgetCookie) () -> w));
        onEdt(() -> {
            SystemAction.get(IJCWidgetPropertiesAction.class).createContextAwareInstance(Lookups.singleton(node))
                    .actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, "properties"));
            return null;
        });
        Fixture.settle();
        assertTrue(w.getBrowseModeComponent().getBorder() instanceof MatteBorder);
    }

    @Test
    public void hoveringShowsTheToolTipFieldOfTheRow() throws Exception {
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
        assertEquals("Mol weight: 180.16", hover(w));
        f.move(1);
        assertEquals("Mol weight: 194.19", hover(w));
    }

    @Test
    public void theToolTipEditorOffersTheFieldsOfTheFocusedWidgetsEntity() throws Exception {
        WBTextField w = f.widget(WBTextField.class);
        onEdt(() -> Fixture.find(w.getBrowseModeComponent(), JTextPane.class).requestFocusInWindow());
        Fixture.settle();
        List<Object> offered = new ArrayList<>();
        Fixture.editProperty(w, "toolTip", (property, editor) -> {
            JComboBox<?> fields = Fixture.find(editor.getCustomEditor(), JComboBox.class);
            for (int i = 0; i < fields.getItemCount(); i++) {
                offered.add(fields.getItemAt(i));
            }
        });
        assertTrue(offered.toString(), offered.containsAll(Arrays.asList(f.sample.field("cpd_name"), f.sample.field("cpd_mw"))));
    }

    @Test
    public void bindFieldInDesignModeRebindsTheWidgetToTheFieldPickedInItsFactorysDialog() throws Exception {
        WBTextField w = f.widget(WBTextField.class);
        f.mode(ViewMode.DESIGN);
        Fixture.Dialogs.answer = d -> NotifyDescriptor.CANCEL_OPTION;
        bindField(w);
        assertEquals("cancelled: still the name", Arrays.asList(f.sample.field("cpd_name")), w.getBoundFields());
        Fixture.Dialogs.answer = d -> Fixture.pick(d, f.sample.field("cpd_mw"));
        bindField(w);
        f.mode(ViewMode.BROWSE);
        assertEquals(Arrays.asList(f.sample.field("cpd_mw")), w.getBoundFields());
        assertEquals("180.16", onEdt(() -> Fixture.find(w.getBrowseModeComponent(), JTextPane.class).getText()));
    }

    /** Bind Field... of the form's menu on a right-click on the widget in design mode. */
    private static void bindField(IJCWidget.DesignerHandle w) throws Exception {
        onEdt(() -> {
            Fixture.popupItem(w.getBuildModeRenderer(), 5, 5, "Bind Field...").doClick();
            return null;
        });
        Fixture.settle();
    }

    /** The texts of the tool tip window shown on moving the mouse over the widget. */
    private static String hover(IJCWidget w) throws Exception {
        return onEdt(() -> {
            Component pane = Fixture.find(w.getBrowseModeComponent(), JTextPane.class);
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
                    pane.getWidth() / 2, pane.getHeight() / 2, 0, false));
            List<String> texts = new ArrayList<>();
            for (Window window : Window.getWindows()) {
                if (window instanceof JWindow && window.isVisible()) {
                    for (JLabel label : Fixture.findAll(window, JLabel.class)) {
                        texts.add(label.getText());
                    }
                }
            }
            return String.join("|", texts);
        });
    }
}
