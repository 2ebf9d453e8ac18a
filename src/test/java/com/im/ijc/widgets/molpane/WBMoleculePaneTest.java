/*
 * Checks the molecule-pane widget on a sample form. It covers binding through the factory's
 * askRebind and its dialogs, showing each current row's structure, editing through the sketcher in
 * browse and query modes, the plain-text editor for text that does not parse, and how a field's
 * default atom size reaches structure renderers in saved views. Dialogs are answered by the
 * function set in Fixture.Dialogs.answer, and Fixture.Dialogs.SHOWN records each dialog shown.
 * Background work is awaited with Fixture.settle, waitUntil or timed parks before the tests read
 * component text through shown. close clears the never-warn auto-bind setting and then disposes
 * the form, so the next test again gets the auto-bind notice.
 */
package com.im.ijc.widgets.molpane;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.MolWidget;
import com.chemaxon.ijc.form.api.TableColumn;
import com.chemaxon.ijc.form.api.TableWidget;
import com.chemaxon.ijc.form.api.View;
import com.chemaxon.ijc.form.api.renderers.StructureRenderer;
import com.google.common.base.Optional;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.friend.db.DBImplConstants;
import com.im.df.api.util.ExtraDFItemProperty;
import com.im.df.mem.MemoryView;
import com.im.ijc.core.api.options.ConfirmationsSettings;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.example.FormExample;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;
import com.im.ijc.widgets.abstractwidget.ConfirmAutoBindPanel;
import com.im.ijc.widgets.abstractwidget.DFFieldsJTree;
import com.im.ijc.widgets.extraproperties.DefaultAtomSizeStructureFieldProperty;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;
import org.openide.DialogDescriptor;
import org.openide.NotifyDescriptor;
import org.openide.util.Lookup;

public class WBMoleculePaneTest {

    /**
     * The SMILES that the pane shows for row 0 of the sample data.
     */
    private static final String ASPIRIN = "CC(=O)OC1=CC=CC=C1C(=O)O";

    private final SampleForm f;
    private final WBMoleculePane w;

    public WBMoleculePaneTest() throws Exception {
        f = new SampleForm();
        w = f.widget(WBMoleculePane.class);
    }

    @After
    public void close() throws Exception {
        ConfirmationsSettings.setNeverWarnOnWidgetAutoBind(false);
        f.close();
    }

    /** The text the component shows: the structure renderer's text, else the placeholder's label. */
    private static String shown(JComponent c) throws Exception {
        // A structure renders into a JTextArea. Without one, the placeholder JLabel's text is
        // returned, such as "<no data>" or "<no row selected>".
        return onEdt(() -> {
            JTextArea area = Fixture.find(c, JTextArea.class);
            return area != null ? area.getText() : Fixture.find(c, JLabel.class).getText();
        });
    }

    private Optional<DesignerHandleDescriptor> askRebind(DFField... bound) throws Exception {
        // The descriptor itself has no fields, so the bound list passed in decides the binding. An
        // empty list makes the factory auto-bind.
        DesignerHandleDescriptor d = DesignerHandleDescriptor.of("m", "moleculePaneWidgetFactory", f.sample.view, null, null);
        return onEdt(() -> new WBMoleculePaneFactory().askRebind(d, Arrays.asList(bound)));
    }

    @Test
    public void bindsAStructureFieldAndShowsTheSelectedRowsStructure() throws Exception {
        // With nothing bound, the factory picks cpd_structure by itself. The first dialog shown is
        // the ConfirmAutoBindPanel notice.
        assertEquals(Arrays.asList(f.sample.field("cpd_structure")), askRebind().get().getFields());
        assertTrue("a notice", Fixture.Dialogs.SHOWN.get(0).getMessage() instanceof ConfirmAutoBindPanel);

        List<String> offered = new ArrayList<>();
        // Records every field the DFFieldsJTree offers, then picks cpd_structure. pick returns
        // CLOSED_OPTION while the field is still being checked, so it retries up to 100 times, 50
        // ms apart.
        Fixture.Dialogs.answer = d -> {
            for (DFField field : Fixture.find((Component) d.getMessage(), DFFieldsJTree.class).getAllFields()) {
                offered.add(field.getId());
            }
            Object approve = Fixture.pick(d, f.sample.field("cpd_structure"));
            for (int i = 0; i < 100 && approve == NotifyDescriptor.CLOSED_OPTION; i++) {
                LockSupport.parkNanos(50_000_000L); // the field check runs in the background: up to about 5 s, as waitUntil
                Fixture.pump();
                approve = Fixture.pick(d, f.sample.field("cpd_structure"));
            }
            return approve;
        };
        assertEquals(Arrays.asList(f.sample.field("cpd_structure")),
                askRebind(f.sample.field("cpd_structure")).get().getFields());
        // Text fields are offered beside the structure field. Number, date and link fields are
        // left out.
        assertTrue("structure and plain text fields: " + offered, offered.containsAll(Arrays.asList("cpd_structure", "cpd_name", "cpd_notes", "meas_assay")));
        assertFalse("no numbers, dates, links: " + offered, offered.contains("cpd_mw") || offered.contains("cpd_registered") || offered.contains("cpd_url"));

        assertEquals(ASPIRIN, shown(w.getBrowseModeComponent()));
        f.move(1);
        assertEquals("CN1C=NC2=C1C(=O)N(C(=O)N2C)C", shown(w.getBrowseModeComponent()));
        f.move(-1);
        assertEquals(ASPIRIN, shown(w.getBrowseModeComponent()));

        // a row without a structure shows the no-data text
        Comparable<?> id = f.sample.resultSet.getRootVertexState().getIdAt(0);
        DFUpdateDescription clear = DFUpdateDescription.create(f.sample.compounds, id, Collections.singletonMap("cpd_structure", null));
        f.sample.compounds.getDataProvider().update(Collections.singletonList(clear), null, "clear", null);
        Fixture.settle();
        assertEquals("<no data>", shown(w.getBrowseModeComponent()));
    }

    @Test
    public void aTextFieldWhoseValueIsNoStructureCannotBeBoundOnceChecked() throws Exception {
        List<String> errors = new ArrayList<>();
        // Picks cpd_name and polls while a label still reads "being checked". It then waits
        // another 500 ms and picks cpd_structure and cpd_name again. The labels after the last
        // pick are kept for the error assertion, and returning that answer makes askRebind come
        // back empty.
        Fixture.Dialogs.answer = d -> {
            Fixture.pick(d, f.sample.field("cpd_name"));
            for (int i = 0; i < 100 && labels(d).contains("being checked"); i++) {
                LockSupport.parkNanos(50_000_000L); // the field check runs in the background: up to about 5 s, as waitUntil
                Fixture.pump();
                Fixture.pick(d, f.sample.field("cpd_name"));
            }
            LockSupport.parkNanos(500_000_000L); // and ends once the remaining fields are checked
            Fixture.pump();
            Fixture.pick(d, f.sample.field("cpd_structure"));
            Object approve = Fixture.pick(d, f.sample.field("cpd_name"));
            errors.add(labels(d));
            return approve;
        };
        assertFalse("'Aspirin' is no structure", askRebind(f.sample.field("cpd_structure")).isPresent());
        assertTrue(errors.toString(), errors.get(0).contains("The field holds values that this widget cannot show."));
    }

    /**
     * Joins the text of every JLabel in the dialog with "|", so one contains call can search them
     * all.
     */
    private static String labels(NotifyDescriptor d) {
        List<String> texts = new ArrayList<>();
        for (JLabel label : Fixture.findAll((Component) d.getMessage(), JLabel.class)) {
            texts.add(label.getText());
        }
        return String.join("|", texts);
    }

    /** Answers the sketcher with the text and the button. */
    private static void sketcherAnswers(String text, String button) {
        // Fills the sketcher's JTextArea and returns the option whose component name matches the
        // button. The AssertionError fails the test when no such button exists.
        Fixture.Dialogs.answer = d -> {
            Fixture.find((Component) d.getMessage(), JTextArea.class).setText(text);
            for (Object o : d.getOptions()) {
                if (button.equals(((JButton) o).getName())) {
                    return o;
                }
            }
            throw new AssertionError("no button " + button);
        };
    }

    private static void doubleClick(Component c) throws Exception {
        // Double-clicks the structure text area, or the placeholder label when no structure is
        // shown, then settles twice before returning.
        onEdt(() -> {
            Fixture.click(Fixture.find(c, JTextArea.class) != null ? Fixture.find(c, JTextArea.class) : Fixture.find(c, JLabel.class),
                    2, MouseEvent.BUTTON1);
            return null;
        });
        Fixture.settle();
        Fixture.settle();
    }

    @Test
    public void theSketcherSavesTheNewStructure() throws Exception {
        sketcherAnswers("CCN", "Save");
        doubleClick(w.getBrowseModeComponent());
        // An undoable edit shows that the sketcher's structure has been stored. Only then is the
        // field value compared.
        Fixture.waitUntil(() -> f.sample.view.getUndoManager().canUndo()); // stored in the background
        assertTrue(Fixture.Dialogs.SHOWN.get(0) instanceof DialogDescriptor);
        assertEquals(new MarvinStructure("CCN"), f.value(0, "cpd_structure"));
        assertEquals("CCN", shown(w.getBrowseModeComponent()));
    }

    @Test
    public void aTextThatDoesNotParseOpensThePlainTextEditorInRedAndEscCancels() throws Exception {
        DFField notes = f.sample.field("cpd_notes");
        // The SMILES mime type lets the pane bind to cpd_notes, a text field, even though the
        // row's note does not parse as a structure.
        notes.getXAttributes().put("mimeType", "chemical/x-daylight-smiles"); // a text field holding SMILES
        IJCWidget.DesignerHandle pane = onEdt(() -> {
            IJCWidget.DesignerHandle p = FormExample.createWidget(f.sample, "moleculePaneWidgetFactory", null, "cpd_notes");
            p.getFormData().setBounds(new Rectangle(320, 630, 300, 200));
            f.form.addWidget(p);
            return p;
        });
        Fixture.settle();
        Object before = f.value(0, notes.getId());
        assertEquals(before, shown(pane.getBrowseModeComponent()));

        // A value that does not parse opens no sketcher. The pane's text area becomes editable
        // instead, and turns red once the background parse fails.
        doubleClick(pane.getBrowseModeComponent());
        assertTrue("no sketcher", Fixture.Dialogs.SHOWN.isEmpty());
        JTextArea editor = onEdt(() -> Fixture.find(pane.getBrowseModeComponent(), JTextArea.class));
        assertTrue(editor.isEditable());
        Fixture.waitUntil(() -> Color.RED.equals(editor.getForeground())); // parsed in the background
        assertEquals(Color.RED, editor.getForeground());
        // Escape discards the typed "CCO". The stored value and the shown text stay as before, and
        // the area is read-only again.
        onEdt(() -> {
            editor.setText("CCO");
            Fixture.key(editor, KeyEvent.VK_ESCAPE, 0);
            return null;
        });
        Fixture.settle();
        assertEquals(before, f.value(0, notes.getId()));
        assertEquals(before, shown(pane.getBrowseModeComponent()));
        assertTrue(onEdt(() -> !Fixture.find(pane.getBrowseModeComponent(), JTextArea.class).isEditable()));
    }

    @Test
    public void theSketcherInQueryModeWritesAStructureConditionWithItsOperator() throws Exception {
        // In query mode the pane shows the drawing hint. "Set Query" with benzene gives a
        // substructure condition, which matches five rows.
        f.mode(ViewMode.QUERY);
        JComponent query = onEdt(() -> AbstractViewTopComponent.getComponent(w, ViewMode.QUERY));
        assertEquals("Double-click to draw a query structure", shown(query));
        sketcherAnswers("c1ccccc1", "Set Query");
        doubleClick(query);
        assertEquals("Structure substructure c1ccccc1,", f.sample.resultSet.getWorkingQuery().toString());
        assertEquals("substructure\nc1ccccc1", shown(query));
        f.runQuery();
        assertEquals("Aspirin, Paracetamol, Ibuprofen, Morphine, Benzene", 5, f.sample.resultSet.getRootVertexState().getSize());
        assertEquals(ASPIRIN, shown(w.getBrowseModeComponent()));

        f.mode(ViewMode.QUERY);
        onEdt(() -> {
            // A right-click opens the operator popup as the first element of the selected menu
            // path. Choosing "full structure" rewrites the condition, and the popup is then
            // hidden.
            Fixture.click(Fixture.find(query, JTextArea.class), 1, MouseEvent.BUTTON3);
            JPopupMenu operators = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            for (JMenuItem item : Fixture.findAll(operators, JMenuItem.class)) {
                if ("full structure".equals(item.getText())) {
                    item.doClick();
                }
            }
            operators.setVisible(false);
            return null;
        });
        Fixture.settle();
        assertEquals("Structure full structure c1ccccc1,", f.sample.resultSet.getWorkingQuery().toString());
        assertEquals("full structure\nc1ccccc1", shown(query));
        f.runQuery();
        assertEquals("Benzene", 1, f.sample.resultSet.getRootVertexState().getSize());
        assertEquals("c1ccccc1", shown(w.getBrowseModeComponent()));

        f.mode(ViewMode.QUERY);
        // A new sketch keeps the chosen operator. The cyclohexane full-structure query matches no
        // row, so the browse pane shows "<no row selected>".
        sketcherAnswers("C1CCCCC1", "Set Query");
        doubleClick(query);
        assertEquals("the operator stays", "Structure full structure C1CCCCC1,", f.sample.resultSet.getWorkingQuery().toString());
        f.runQuery();
        assertEquals(0, f.sample.resultSet.getRootVertexState().getSize());
        assertEquals("<no row selected>", shown(w.getBrowseModeComponent()));
    }

    private static Double atomSize(Object renderer) {
        // Turns the pane's renderer into its forms-model StructureRenderer and reads its atom
        // size.
        return ((StructureRenderer) RenderersRegistry.getFormsModelRenderer(renderer)).getAtomSize();
    }

    @Test
    public void theDefaultAtomSizeIsAppliedToTheFieldsRenderersInThePaneAndInEveryView() throws Exception {
        DFField structure = f.sample.field("cpd_structure");
        // Setting the field's default atom size to 0.5 gives a new pane an atom size of 0.5 and a
        // ball radius of 0.7. After the change to 0.4, the radius is 0.56, so both cases keep the
        // radius at 1.4 times the atom size.
        structure.getXAttributes().put(DefaultAtomSizeStructureFieldProperty.PROPERTY_NAME, "0.5");
        WBMoleculePane pane = onEdt(() -> {
            WBMoleculePane p = (WBMoleculePane) FormExample.createWidget(f.sample, "moleculePaneWidgetFactory", null, "cpd_structure");
            p.getFormData().setBounds(new Rectangle(320, 630, 300, 200));
            f.form.addWidget(p);
            return p;
        });
        Fixture.settle();
        assertEquals(0.5, atomSize(pane.getRenderer()), 0);
        assertEquals(0.7, ((StructureRenderer) RenderersRegistry.getFormsModelRenderer(pane.getRenderer())).getBallRadius(), 0);

        // Saves the form so its configuration holds both panes. It also builds a grid view whose
        // table column renders cpd_structure, so the change must reach a second view.
        View form = onEdt(() -> FormExample.saveForm(f.form));
        MemoryView grid = f.sample.dataTree.createView("Compounds grid", DBImplConstants.VIEW_TYPE_GRID);
        TableWidget table = new TableWidget();
        table.addColumn(new TableColumn(new FieldReference("cpd", "cpd_structure"), new StructureRenderer("structure")));
        grid.setFormModel(new View());
        ((View) grid.getFormModel()).addWidget(table);

        ExtraDFItemProperty<DFField, Double> property = null;
        // Scans the Lookup for the registered DefaultAtomSizeStructureFieldProperty that accepts
        // the structure field. The last compatible one found is used.
        for (ExtraDFItemProperty<?, ?> p : Lookup.getDefault().lookupAll(ExtraDFItemProperty.class)) {
            if (p instanceof DefaultAtomSizeStructureFieldProperty && p.isCompatible(structure)) {
                property = (DefaultAtomSizeStructureFieldProperty) p;
            }
        }
        assertNotNull("registered", property);
        // A customizer opened at 0.5 returns null once its text field is emptied.
        ExtraDFItemProperty.Customizer<Double> customizer = property.createCustomizer(structure, 0.5);
        onEdt(() -> {
            Fixture.find(customizer.getComponent(), JTextField.class).setText("");
            return null;
        });
        assertNull("a cleared size clears the property", customizer.getValue());
        // applyChange moves the size from 0.5 to 0.4. Each view's stored configuration is then
        // reloaded, and structure renderers are collected from its MolWidgets and from any
        // cpd_structure table column.
        property.applyChange("0.5", "0.4", null);
        Fixture.settle();
        List<StructureRenderer> renderers = new ArrayList<>();
        for (MemoryView view : Arrays.asList(f.sample.view, grid)) {
            for (com.chemaxon.ijc.form.api.AbstractWidget m : View.load(view.getItemContent().getConfiguration()).getWidgets()) {
                if (m instanceof MolWidget) {
                    renderers.add((StructureRenderer) ((MolWidget) m).getRenderer());
                } else if (m instanceof TableWidget && ((TableWidget) m).getColumn("cpd_structure") != null) {
                    renderers.add((StructureRenderer) ((TableWidget) m).getColumn("cpd_structure").getRenderer());
                }
            }
        }
        assertEquals("two panes on the form, a table column in the grid", 3, renderers.size());
        for (StructureRenderer r : renderers) {
            assertEquals(0.4, r.getAtomSize(), 0);
            assertEquals(0.56, r.getBallRadius(), 1e-9);
        }
    }
}
