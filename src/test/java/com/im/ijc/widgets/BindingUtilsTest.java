/*
 * Tests BindingUtils.askRebind and askRebindTable without real dialogs. Fixture.Dialogs.answer
 * picks the answer for each dialog, and Fixture.Dialogs.SHOWN records the descriptors that were
 * shown. Most tests go through the askRebind helper, which offers fields by one capability type.
 */
package com.im.ijc.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.options.ConfirmationsSettings;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.widgets.abstractwidget.ConfirmAutoBindPanel;
import com.im.ijc.widgets.abstractwidget.SupportedTypesBindFieldAcceptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;
import org.openide.DialogDescriptor;
import org.openide.NotifyDescriptor;

public class BindingUtilsTest {

    private final Fixture f = new Fixture();
    /**
     * A descriptor for a new widget made by textFieldWidgetFactory; the test that needs a bound
     * widget derives a copy with fields from it.
     */
    private final DesignerHandleDescriptor newWidget = DesignerHandleDescriptor.of("w", "textFieldWidgetFactory", f.view, null, null);

    @After
    public void warnAgain() {
        // Resets the never-warn setting that the auto-bind notice test turns on, so later tests
        // see the notice again.
        ConfirmationsSettings.setNeverWarnOnWidgetAutoBind(false);
    }

    private Optional<DesignerHandleDescriptor> askRebind(Class<? extends DFCapability> fitting) throws Exception {
        List<Class<? extends DFCapability>> types = Collections.<Class<? extends DFCapability>>singletonList(fitting);
        // The acceptor admits only fields having the given capability; "Text Field" is the widget
        // name used in the error message.
        return Fixture.onEdt(() -> BindingUtils.askRebind(newWidget, Collections.<DFField>emptyList(),
                new SupportedTypesBindFieldAcceptor(types), null, "Text Field"));
    }

    @Test
    public void bindsTheFieldTheUserPicks() throws Exception {
        Fixture.Dialogs.answer = d -> Fixture.pick(d, f.name);
        assertEquals(Arrays.asList(f.name), askRebind(DFFieldTextCapability.class).get().getFields());
        // Only the field chooser is shown.
        assertEquals(1, Fixture.Dialogs.SHOWN.size());
    }

    @Test
    public void bindsTheOnlyFittingFieldAtOnceWithANoticeTheUserCanTurnOff() throws Exception {
        Fixture.Dialogs.answer = d -> {
            // Ticking the checkbox of the notice panel turns the notice off for later calls, which
            // the method run after each test undoes.
            Fixture.find((ConfirmAutoBindPanel) d.getMessage(), JCheckBox.class).setSelected(true);
            return NotifyDescriptor.OK_OPTION;
        };
        assertEquals(Arrays.asList(f.made), askRebind(DFFieldDateCapability.class).get().getFields());
        assertEquals(Arrays.asList(f.made), askRebind(DFFieldDateCapability.class).get().getFields());
        assertEquals("the notice comes once, then never again", 1, Fixture.Dialogs.SHOWN.size());
    }

    @Test
    public void reportsAnErrorWhenNoFieldFits() throws Exception {
        // With no field of that capability, no chooser is shown and the first dialog is the error.
        assertFalse(askRebind(DFFieldBooleanCapability.class).isPresent());
        NotifyDescriptor error = Fixture.Dialogs.SHOWN.get(0);
        assertEquals(NotifyDescriptor.ERROR_MESSAGE, error.getMessageType());
        assertEquals("There is no field that a Text Field can be bound to.", error.getMessage());
    }

    @Test
    public void asksBeforeBindingAFieldWithManyRowsPerRowToASingleRowWidget() throws Exception {
        // The chooser is a DialogDescriptor; any other dialog here is the question about many rows
        // per row, declined in the first run and accepted with its first option in the second, so
        // the declined run shows two dialogs.
        Fixture.Dialogs.answer = d -> d instanceof DialogDescriptor ? Fixture.pick(d, f.note) : NotifyDescriptor.CANCEL_OPTION;
        assertFalse(askRebind(DFFieldTextCapability.class).isPresent());
        assertEquals(2, Fixture.Dialogs.SHOWN.size());
        Fixture.Dialogs.answer = d -> d instanceof DialogDescriptor ? Fixture.pick(d, f.note) : d.getOptions()[0];
        assertEquals(Arrays.asList(f.note), askRebind(DFFieldTextCapability.class).get().getFields());
    }

    @Test
    public void keepsTheChosenFieldBindableAfterASearchIsCleared() throws Exception {
        DesignerHandleDescriptor bound = newWidget.derive(Arrays.asList(f.note));
        // Non-chooser dialogs get their first option; the chooser goes through searchAndClear.
        Fixture.Dialogs.answer = d -> !(d instanceof DialogDescriptor) ? d.getOptions()[0] : searchAndClear(d);
        List<Class<? extends DFCapability>> types = Collections.<Class<? extends DFCapability>>singletonList(DFFieldTextCapability.class);
        assertEquals(Arrays.asList(f.note), Fixture.onEdt(() -> BindingUtils.askRebind(bound, Collections.<DFField>emptyList(),
                new SupportedTypesBindFieldAcceptor(types), null, "Text Field")).get().getFields());
    }

    private static Object searchAndClear(NotifyDescriptor d) {
        JTextField search = Fixture.find((java.awt.Component) d.getMessage(), JTextField.class);
        search.setText("not");
        search.setText("");
        // The first option is returned only if it is still enabled after the search is cleared;
        // otherwise the dialog counts as closed and the test fails on the empty result.
        return ((JButton) d.getOptions()[0]).isEnabled() ? d.getOptions()[0] : NotifyDescriptor.CLOSED_OPTION;
    }

    @Test
    public void bindsATableToSeveralFieldsOfOneEntity() throws Exception {
        Fixture.Dialogs.answer = d -> Fixture.pick(d, f.name, f.note);
        assertFalse("fields of two entities cannot be approved",
                Fixture.onEdt(() -> BindingUtils.askRebindTable(newWidget, Collections.<DFField>emptyList())).isPresent());
        Fixture.Dialogs.answer = d -> Fixture.pick(d, f.count, f.name);
        Optional<DesignerHandleDescriptor> bound = Fixture.onEdt(() -> BindingUtils.askRebindTable(newWidget, Collections.<DFField>emptyList()));
        assertTrue(bound.isPresent());
        // The bound fields come back as name then count, although they were picked as count then
        // name.
        assertEquals(Arrays.asList(f.name, f.count), bound.get().getFields());
    }
}
