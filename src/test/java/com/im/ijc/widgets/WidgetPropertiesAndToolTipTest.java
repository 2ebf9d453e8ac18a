package com.im.ijc.widgets;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.chemaxon.ijc.form.api.Border;
import com.im.ijc.core.api.actions.IJCWidgetPropertiesAction;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.views.IJCWidget;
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
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.border.MatteBorder;

import org.junit.After;
import org.junit.Test;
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
