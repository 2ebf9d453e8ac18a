/*
 * Tests the example form's sheet widget, which shows the selected row transposed: one table row
 * per bound field, with titles in a row-header table beside it. JUnit builds a fresh SampleForm
 * for each test in the constructor and closes it in close. Helpers read what the sheet shows by
 * running its cell renderers on the event thread, start edits as the host's edit action does,
 * answer dialogs through Fixture.Dialogs.answer, and swap a new sheet in at the old sheet's
 * bounds. Fixture.settle is called after each change so pending updates reach the widget before it
 * is read.
 */
package com.im.ijc.widgets.sheet;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.SheetWidget;
import com.chemaxon.ijc.form.api.Tooltip;
import com.google.common.base.Optional;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.example.FormExample;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;
import com.im.ijc.widgets.table.settings.TableEditorPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;

/** The sheet of the example form: bound to name, class, mol weight and H-bond donors. */
public class WBSheetTest {

    private final SampleForm f;
    /**
     * This keeps referring to the example's sheet even after replace removes that sheet from the
     * form.
     */
    private final WBSheet w;

    public WBSheetTest() throws Exception {
        f = new SampleForm();
        w = f.widget(WBSheet.class);
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    /** Each row of the sheet as "row header title=text of the value cell". */
    private static List<String> shown(WBSheet sheet) throws Exception {
        // Renderers are prepared instead of reading model values, so the text is what the user
        // sees; column 0 of both tables holds the cell.
        return onEdt(() -> {
            WBSheetTable t = sheet.getTable();
            JTable header = rowHeader(sheet);
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < t.getRowCount(); r++) {
                Component title = header.prepareRenderer(header.getCellRenderer(r, 0), r, 0);
                // The title renderer must give a JLabel, and the value renderer's component is
                // read by text.
                rows.add(((JLabel) title).getText() + "=" + text(t.prepareRenderer(t.getCellRenderer(r, 0), r, 0)));
            }
            return rows;
        });
    }

    private static String text(Component c) {
        // A check box yields "true" or "false" and a text component its text; any other component
        // must be a JLabel, or the cast throws ClassCastException.
        if (c instanceof JCheckBox) {
            return String.valueOf(((JCheckBox) c).isSelected());
        }
        return c instanceof JTextComponent ? ((JTextComponent) c).getText() : ((JLabel) c).getText();
    }

    private static JTable rowHeader(WBSheet sheet) {
        // The header table is the view of the enclosing scroll pane's row-header viewport, not a
        // child of the sheet table.
        JScrollPane pane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, sheet.getTable());
        return (JTable) pane.getRowHeader().getView();
    }

    /**
     * The designer puts a new sheet in place of the example's one and binds it in the bind
     * dialog to the fields picked there.
     */
    private WBSheet bindNewSheet(String... fieldIds) throws Exception {
        DFField[] fields = new DFField[fieldIds.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = f.sample.field(fieldIds[i]);
        }
        // The bind dialog is answered by picking these fields in the given order, and that order
        // becomes the sheet's row order.
        Fixture.Dialogs.answer = d -> Fixture.pick(d, fields);
        WBSheet sheet = onEdt(() -> {
            IJCWidgetFactory<?> factory = IJCWidgetFactoriesProvider.getDefault().findFactoryById(WBSheetFactory.FACTORY_ID);
            // The descriptor has a random id, the sheet factory's id, the sample's view and no
            // fields; askRebind shows the bind dialog, and Guava's Optional.get throws if no
            // descriptor comes back.
            DesignerHandleDescriptor empty = DesignerHandleDescriptor.of(UUID.randomUUID().toString(), WBSheetFactory.FACTORY_ID,
                    f.sample.view, null, Collections.<DFField>emptyList());
            Optional<DesignerHandleDescriptor> bound = factory.askRebind(empty, Collections.<DFField>emptyList());
            return (WBSheet) replace(factory.createWidget(bound.get()));
        });
        Fixture.settle();
        return sheet;
    }

    /** On the event thread: the widget takes the place of the example's sheet on the form. */
    private IJCWidget.DesignerHandle replace(IJCWidget.DesignerHandle widget) {
        // The bounds are read before the old widget is removed, so the new one takes exactly its
        // place.
        Rectangle bounds = w.getFormData().getBounds();
        f.form.removeWidget(w);
        widget.getFormData().setBounds(bounds);
        f.form.addWidget(widget);
        return widget;
    }

    /** Selects the row of the sheet and starts editing it as the host's edit action does; returns the editor. */
    private Component edit(int row) throws Exception {
        return onEdt(() -> {
            // Selecting the row in column 0 must make the selection editable, and startEdit must
            // then put the table into editing; the returned editor is where type looks for a text
            // field.
            w.getTable().changeSelection(row, 0, false, false);
            assertTrue(w.isSelectionEditable());
            w.startEdit();
            assertTrue(w.getTable().isEditing());
            return w.getTable().getEditorComponent();
        });
    }

    private static void type(Component editor, String text) throws Exception {
        onEdt(() -> {
            // The text is set on the first JTextComponent inside the editor rather than sent as
            // key events.
            Fixture.find(editor, JTextComponent.class).setText(text);
            return null;
        });
    }

    /** A mouse event at (x, y) in the component, moved by dx on the screen; popup: a right click. */
    private static MouseEvent mouse(Component c, int id, int x, int y, int dx, boolean popup) {
        // The component position stays at (x, y) while the screen x is 100 plus dx, so a drag
        // shows only in its screen position; a popup event uses button 3 and its mask.
        return new MouseEvent(c, id, System.currentTimeMillis(), popup ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK,
                x, y, 100 + dx, 100, 1, popup, popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
    }

    @Test
    public void aSheetBoundInTheBindDialogShowsTheSelectedRowTransposedAndFollowsIt() throws Exception {
        WBSheet sheet = bindNewSheet("cpd_name", "cpd_mw", "cpd_approved", "cpd_class");
        // Exactly one dialog, the bind dialog, must have been shown.
        assertEquals(1, Fixture.Dialogs.SHOWN.size());
        assertEquals(Arrays.asList("Name=Aspirin", "Mol weight=180.16", "Approved drug=true", "Class=Analgesic"), shown(sheet));
        // move(1) selects the next row of the result set, and the sheet must show that row's
        // values.
        f.move(1);
        assertEquals(Arrays.asList("Name=Caffeine", "Mol weight=194.19", "Approved drug=true", "Class=Stimulant"), shown(sheet));
        f.move(-1);
        assertEquals("Name=Aspirin", shown(sheet).get(0));
    }

    @Test
    public void anEditIsStoredAndAMoveDuringAnEditAsksAndStoresInTheRowLeft() throws Exception {
        // Row 0 of the example's sheet is Name; stopCellEditing returns true when the value is
        // accepted.
        type(edit(0), "ASA");
        assertTrue(onEdt(() -> w.getTable().getCellEditor().stopCellEditing()));
        Fixture.settle();
        assertEquals("ASA", f.value(0, "cpd_name"));
        assertEquals("Name=ASA", shown(w).get(0));

        // The answer is set before the move, because moving during an edit asks whether to store
        // it, and YES stores it.
        Fixture.Dialogs.answer = d -> NotifyDescriptor.YES_OPTION;
        // Row 2 is Mol weight in the example's order of Name, Class, Mol weight, H-bond donors.
        type(edit(2), "181.5");
        f.move(1);
        assertEquals(1, Fixture.Dialogs.SHOWN.size());
        assertTrue(String.valueOf(Fixture.Dialogs.SHOWN.get(0).getMessage()).contains("Mol weight"));
        assertEquals("stored in the row left", 181.5, f.value(0, "cpd_mw"));
        assertEquals(194.19, f.value(1, "cpd_mw"));
        // the value stored in the row left must not show in the row now selected
        assertEquals(Arrays.asList("Name=Caffeine", "Class=Stimulant", "Mol weight=194.19", "H-bond donors=0"), shown(w));
        assertFalse(onEdt(() -> w.getTable().isEditing()));

        // With NO the edit of Caffeine's H-bond donors is dropped on moving back, so the stored
        // value stays 0 and Aspirin's sheet shows its own 1.
        Fixture.Dialogs.answer = d -> NotifyDescriptor.NO_OPTION;
        type(edit(3), "5");
        f.move(-1);
        assertEquals(0, f.value(1, "cpd_hbd"));
        assertEquals("H-bond donors=1", shown(w).get(3));
    }

    /**
     * Titles, heights and renderers come from the settings dialog; the row-header width is not in
     * it (its property is hidden) but is dragged at the header's right edge.
     */
    @Test
    public void theSettingsDialogAndTheHeaderEdgeChangeTheSheetAndTheChangesStayInItsSettings() throws Exception {
        List<String> events = new ArrayList<>();
        // The recorded property names show whether each settings change was announced to
        // listeners.
        w.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
        // The name field's second registered renderer is expected to render as a JTextArea, as
        // checked below.
        IJCWidgetTableCellRenderer multiLine = RenderersRegistry.getDefault().findTableCellRenderers(f.sample.field("cpd_name")).get(1);
        Fixture.Dialogs.answer = d -> {
            TableEditorPanel panel = (TableEditorPanel) d.getMessage();
            // The dialog's message is the table editor panel, and the children of its explorer
            // root are the sheet rows in order.
            Node[] rows = panel.getExplorerManager().getRootContext().getChildren().getNodes();
            try {
                Fixture.setProperty(rows[0], "title", "Compound");
                Fixture.setProperty(rows[0], "renderer", multiLine);
                Fixture.setProperty(rows[2], "height", 40);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // The panel's Close button is clicked before the dialog result is returned, and the
            // test then expects the edited properties on the sheet.
            for (JButton b : Fixture.findAll(panel, JButton.class)) {
                if ("Close".equals(b.getText())) {
                    b.doClick();
                }
            }
            return NotifyDescriptor.CLOSED_OPTION;
        };
        onEdt(() -> {
            w.customizeUISettings();
            return null;
        });
        Fixture.settle();
        assertEquals(Arrays.asList("Compound=Aspirin", "Class=Analgesic", "Mol weight=180.16", "H-bond donors=1"), shown(w));
        assertTrue(onEdt(() -> w.getTable().prepareRenderer(w.getTable().getCellRenderer(0, 0), 0, 0)) instanceof JTextArea);
        assertEquals("multi-line text takes two rows", 2 * 16, (int) onEdt(() -> w.getTable().getRowHeight(0)));
        assertEquals(40, (int) onEdt(() -> w.getTable().getRowHeight(2)));
        assertTrue(events.contains(IJCWidget.DesignerHandle.PROP_SETTINGS));

        events.clear();
        // The drag presses 2 pixels inside the header's right edge and moves 30 pixels right on
        // screen, so the header must grow by exactly 30.
        int width = onEdt(() -> rowHeader(w).getWidth());
        onEdt(() -> {
            JTable header = rowHeader(w);
            header.dispatchEvent(mouse(header, MouseEvent.MOUSE_PRESSED, width - 2, 5, 0, false));
            header.dispatchEvent(mouse(header, MouseEvent.MOUSE_DRAGGED, width - 2, 5, 30, false));
            header.dispatchEvent(mouse(header, MouseEvent.MOUSE_RELEASED, width - 2, 5, 30, false));
            return null;
        });
        Fixture.settle();
        assertEquals(width + 30, (int) onEdt(() -> rowHeader(w).getWidth()));
        assertTrue(events.contains(IJCWidget.DesignerHandle.PROP_SETTINGS));

        WBSheetSettings s = w.getWidgetSettings();
        assertEquals(width + 30, s.getRowHeaderWidth());
        assertEquals("Compound", s.getRows().get(0).getTitle());
        assertSame(multiLine, s.getRows().get(0).getRenderer());
        assertEquals(Integer.valueOf(40), s.getRows().get(2).getHeight());
        // Row 1's title was never set, so it stays null while the sheet still shows the field's
        // name, Class.
        assertNull(s.getRows().get(1).getTitle());
    }

    @Test
    public void inQueryModeEachFieldRowTakesAConditionAndRunQueryLeavesTheMatchingRows() throws Exception {
        // In query mode the sheet edits conditions in a separate query table.
        f.mode(ViewMode.QUERY);
        SheetQueryTable q = w.getQueryTable();
        // row, condition; the unreadable one is cleared again
        for (String[] condition : new String[][]{{"1", "Analgesic"}, {"2", "< 170"}, {"3", "< abc"}, {"3", ""}}) {
            int row = Integer.parseInt(condition[0]);
            type(onEdt(() -> {
                // editCellAt must return true, meaning the cell really entered editing.
                assertTrue(q.editCellAt(row, 0));
                return q.getEditorComponent();
            }), condition[1]);
            // as a user pauses: the editor has no focus, so the model's event rewrites its text (off the event thread)
            Fixture.settle();
            assertTrue(onEdt(() -> q.getCellEditor().stopCellEditing()));
            Fixture.settle();
            if (condition[1].endsWith("abc")) {
                assertEquals("an unreadable condition is red in its row", Color.RED,
                        onEdt(() -> q.prepareRenderer(q.getCellRenderer(3, 0), 3, 0).getForeground()));
                assertEquals("a row without a condition stays black", Color.BLACK,
                        onEdt(() -> q.prepareRenderer(q.getCellRenderer(0, 0), 0, 0).getForeground()));
            }
        }
        // Only the Class and Mol weight conditions remain; the number is written back as 170.0
        // both in the query and in the cell text.
        assertEquals("(Class contains Analgesic) AND (Mol weight < 170.0)", String.valueOf(f.sample.resultSet.getWorkingQuery()));
        assertEquals("< 170.0", onEdt(() -> q.getValueAt(2, 0)));

        // a right click below the last row opens nothing and does not fail
        onEdt(() -> {
            // The y position is 5 pixels below the table's height, below every row, and popup
            // makes it a right click.
            q.dispatchEvent(mouse(q, MouseEvent.MOUSE_PRESSED, 10, q.getHeight() + 5, 0, true));
            return null;
        });

        // Of the sample rows only Paracetamol is an analgesic below 170, so one row remains.
        f.runQuery();
        assertEquals(1, f.sample.resultSet.getRootVertexState().getSize());
        assertEquals(Arrays.asList("Name=Paracetamol", "Class=Analgesic", "Mol weight=151.16", "H-bond donors=2"), shown(w));
    }

    @Test
    public void aSavedSheetIsRestoredAndUpdateWidgetFieldsRemapsItsRows() throws Exception {
        // The saved form model is edited as a stored form could be: a title, a row height, a
        // tooltip and a header width.
        SheetWidget saved = onEdt(() -> w.getWidgetSettings().toFormsModel(w.getBoundFields()));
        saved.getRows().get(0).setTitle("Compound");
        saved.getRows().get(2).setRowHeight(30);
        Tooltip tip = new Tooltip();
        // The tooltip refers to cpd_hbd, which the mapping below removes.
        tip.setField(new FieldReference("cpd", "cpd_hbd"));
        saved.getRows().get(2).setTooltip(tip);
        saved.setRowHeaderWidth(120);

        // the form is copied to a schema where mol weight became notes and H-bond donors is gone
        Map<DFField, DFField> mapping = new HashMap<>();
        mapping.put(f.sample.field("cpd_mw"), f.sample.field("cpd_notes"));
        // Mapping a field to null marks it as gone in the target schema.
        mapping.put(f.sample.field("cpd_hbd"), null);
        IJCWidgetFactory<SheetWidget> factory = (IJCWidgetFactory<SheetWidget>) IJCWidgetFactoriesProvider.getDefault()
                .findFactoryById(WBSheetFactory.FACTORY_ID);
        factory.updateWidgetFields(saved, mapping);
        // Row 2 is rebound from mol weight to notes, and a tooltip on a removed field is dropped.
        assertEquals("cpd_notes", saved.getRows().get(2).getField().getFieldId());
        assertNull("a tool tip of a field that is gone goes", saved.getRows().get(2).getTooltip());

        // The sheet is rebuilt from the saved model through the settings constructor with the
        // schema and the form's classifier, bound to name, class and notes.
        WBSheet restored = onEdt(() -> (WBSheet) replace(FormExample.createWidget(f.sample, WBSheetFactory.FACTORY_ID,
                sample -> new WBSheetSettings(saved, sample.schema, f.form.getClassifier()), "cpd_name", "cpd_class", "cpd_notes")));
        Fixture.settle();
        assertEquals(Arrays.asList("Compound=Aspirin", "Class=Analgesic",
                "Notes=Pain reliever and antiplatelet drug.\nHydrolyses in moist air."), shown(restored));
        assertEquals(30, (int) onEdt(() -> restored.getTable().getRowHeight(2)));
        // The header width comes from the saved model and not from a drag.
        assertEquals(120, (int) onEdt(() -> rowHeader(restored).getWidth()));
        WBSheetSettings s = restored.getWidgetSettings();
        assertEquals(120, s.getRowHeaderWidth());
        assertEquals("Compound", s.getRows().get(0).getTitle());
        assertEquals(Integer.valueOf(30), s.getRows().get(2).getHeight());
    }

    @Test
    public void updateWidgetFieldsRemapsASavedSheetWithARowWithoutRenderer() throws Exception {
        SheetWidget saved = onEdt(() -> w.getWidgetSettings().toFormsModel(w.getBoundFields()));
        // A row with a null renderer must not stop the remapping of the other rows.
        saved.getRows().get(0).setRenderer(null);
        IJCWidgetFactory<SheetWidget> factory = (IJCWidgetFactory<SheetWidget>) IJCWidgetFactoriesProvider.getDefault()
                .findFactoryById(WBSheetFactory.FACTORY_ID);
        factory.updateWidgetFields(saved, Collections.singletonMap(f.sample.field("cpd_mw"), f.sample.field("cpd_notes")));
        assertEquals("cpd_notes", saved.getRows().get(2).getField().getFieldId());
    }
}
