/*
 * Tests the molecule matrix widget, which lays the result set's records out in a grid of structure
 * cells, filled row by row across a set number of columns. Each cell also shows lines for extra
 * fields. Helpers restore further matrices from settings onto the same sample form, render a cell
 * as its child texts, send mouse events to cell centres and pick popup menu items. The record at a
 * cell is its row times the column count plus its column, over the eight sample records.
 */
package com.im.ijc.widgets.molmatrix;

import static com.im.ijc.widgets.Fixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.df.api.ddl.DFField;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.example.FormExample;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;
import com.im.ijc.widgets.molpane.SpecValuePanel;
import com.im.ijc.widgets.text.WBTextField;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;
import org.openide.NotifyDescriptor;

public class MolMatrixWidgetTest {

    /**
     * This one factory id is used both to look up the factory and to create matrices.
     */
    private static final String FACTORY = "molGridPaneWidgetFactory";

    private final SampleForm f;
    private final MolMatrixWidget w;

    public MolMatrixWidgetTest() throws Exception {
        f = new SampleForm();
        w = f.widget(MolMatrixWidget.class);
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    /** Settings of a saved matrix: the columns and the extra fields, each with its first matrix renderer. */
    private static MolMatrixSettings settings(FormExample.Sample sample, int columns, String... extraFieldIds) {
        MolMatrixSettings s = new MolMatrixSettings();
        s.setColumnsCount(columns);
        List<DFField> fields = new ArrayList<>();
        List<TableCellRenderer> renderers = new ArrayList<>();
        for (String id : extraFieldIds) {
            fields.add(sample.field(id));
            renderers.add((TableCellRenderer) RenderersRegistry.getDefault().findMolMatrixExtraCellRenderers(sample.field(id)).get(0));
        }
        s.setExtraFields(fields, renderers);
        return s;
    }

    /** A matrix restored from the settings and joined to the form, as the host opens a saved form. */
    private MolMatrixWidget restore(Object settings, String... fieldIds) throws Exception {
        MolMatrixWidget m = onEdt(() -> {
            MolMatrixWidget mm = (MolMatrixWidget) FormExample.createWidget(f.sample, FACTORY, s -> settings, fieldIds);
            mm.getFormData().setBounds(new Rectangle(630, 320, 450, 300));
            f.form.addWidget(mm);
            return mm;
        });
        f.mode(ViewMode.BROWSE);
        return m;
    }

    /** The texts the cell shows: the structure, then each extra field's name and value. */
    private static String cell(MolMatrixTable t, int row, int column) throws Exception {
        return onEdt(() -> {
            // Renders the cell as the table would and reads each child's text, whether a JLabel or
            // a text component, joined by |. A label text may hold a line break, as in
            // Mol\nweight.
            Component c = t.prepareRenderer(t.getCellRenderer(row, column), row, column);
            List<String> texts = new ArrayList<>();
            for (Component child : ((JComponent) c).getComponents()) {
                texts.add(child instanceof JLabel ? ((JLabel) child).getText() : ((JTextComponent) child).getText());
            }
            return String.join("|", texts);
        });
    }

    private List<Integer> selection() {
        List<Integer> selected = new ArrayList<>();
        for (Integer i : f.sample.resultSet.getRootVertexState().getSelection()) {
            selected.add(i);
        }
        // Sorted so the assertions do not depend on the order the selection yields.
        Collections.sort(selected);
        return selected;
    }

    /** A mouse event of the id on the middle of the cell. */
    private static void mouse(MolMatrixTable t, int id, int row, int column, int modifiers, int clickCount) {
        Rectangle r = t.getCellRect(row, column, false);
        // Button 1 is always held, plus the given modifiers; drags pass a click count of 0.
        t.dispatchEvent(new MouseEvent(t, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK | modifiers,
                r.x + r.width / 2, r.y + r.height / 2, clickCount, false, MouseEvent.BUTTON1));
    }

    private static void press(MolMatrixTable t, int row, int column, int modifiers) {
        mouse(t, MouseEvent.MOUSE_PRESSED, row, column, modifiers, 1);
        mouse(t, MouseEvent.MOUSE_RELEASED, row, column, modifiers, 1);
    }

    /** Shows the component's popup menu (right press), picks the item with the text under the submenu (null: top level). */
    private static void popup(Component c, String submenu, String item, boolean rightPress) throws Exception {
        onEdt(() -> {
            if (rightPress) {
                // The press is marked as a popup trigger, at (5, 5) within the component.
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
            } else {
                Fixture.click(c, 1, MouseEvent.BUTTON1);
            }
            // The opened popup is read from the menu selection path. If a submenu has the given
            // text, its items are searched instead of the top level; a null submenu never matches
            // one.
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            List<Component> items = new ArrayList<>(Arrays.asList(menu.getComponents()));
            for (Component m : menu.getComponents()) {
                if (m instanceof JMenu && ((JMenu) m).getText().equals(submenu)) {
                    items = Arrays.asList(((JMenu) m).getMenuComponents());
                }
            }
            // The menu is hidden before the item is clicked, and a missing or disabled item fails
            // the test.
            menu.setVisible(false);
            for (Component i : items) {
                if (i instanceof JMenuItem && ((JMenuItem) i).getText().equals(item)) {
                    assertTrue(item + " is enabled", i.isEnabled());
                    ((JMenuItem) i).doClick();
                    return null;
                }
            }
            throw new AssertionError("no menu item " + item);
        });
        Fixture.settle();
    }

    /**
     * Dialog buttons are JButtons among the options, found by their text.
     */
    private static JButton button(NotifyDescriptor d, String name) {
        for (Object o : d.getOptions()) {
            if (o instanceof JButton && name.equals(((JButton) o).getText())) {
                return (JButton) o;
            }
        }
        throw new AssertionError("no button " + name);
    }

    /** Answers the sketcher: draws the structure and presses the button. */
    private static Object sketch(NotifyDescriptor d, String smiles, String pressed) {
        // The sketcher's text area takes the structure text, and the returned button is the answer
        // that ends the dialog.
        Fixture.find((Component) d.getMessage(), JTextArea.class).setText(smiles);
        return button(d, pressed);
    }

    @Test
    public void offersOnlyStructureFieldsAndShowsTheRecordsAsAGridWithExtraFieldLines() throws Exception {
        DesignerHandleDescriptor unbound = DesignerHandleDescriptor.of(UUID.randomUUID().toString(), FACTORY, f.sample.view,
                null, Collections.<DFField>emptyList());
        MolMatrixPaneFactory factory = (MolMatrixPaneFactory) IJCWidgetFactoriesProvider.getDefault().findFactoryById(FACTORY);
        // Rebinding with no fields picks the form's only structure field at once.
        assertEquals("the one structure field is bound at once", Arrays.asList(f.sample.field("cpd_structure")),
                onEdt(() -> factory.askRebind(unbound, Collections.<DFField>emptyList())).get().getFields());

        MolMatrixTable t = w.getTable();
        // Eight records over four columns make two rows; cell (1, 2) is record 6.
        assertEquals(2, t.getRowCount());
        assertEquals(4, t.getColumnCount());
        assertEquals("CC(=O)OC1=CC=CC=C1C(=O)O|Name|Aspirin", cell(t, 0, 0));
        assertEquals("CCO|Name|Ethanol", cell(t, 1, 2));

        // One column with two extra fields gives eight rows, and each cell lists the name and then
        // the weight.
        MolMatrixWidget m = restore(settings(f.sample, 1, "cpd_name", "cpd_mw"), "cpd_structure");
        MolMatrixTable mt = m.getTable();
        assertEquals(8, mt.getRowCount());
        assertEquals("CN1C=NC2=C1C(=O)N(C(=O)N2C)C|Name|Caffeine|Mol\nweight|194.19", cell(mt, 1, 0));
        MolMatrixTableModel model = mt.getMolMatrixTableModel();
        // The model returns null for a row never scrolled into view; once row 7 is scrolled in,
        // its value loads.
        assertNull("a row out of view is not loaded", model.getValue(7, 0, "cpd_name", false));
        onEdt(() -> {
            mt.scrollRectToVisible(mt.getCellRect(7, 0, true));
            return null;
        });
        Fixture.settle();
        assertEquals("scrolled into view, it loads", "Benzene", model.getValue(7, 0, "cpd_name", false));
    }

    @Test
    public void clicksKeysAndDragsSelectCellsAndAnotherWidgetsSelectionScrollsTheGrid() throws Exception {
        MolMatrixTable t = w.getTable();
        onEdt(() -> {
            press(t, 0, 1, 0);
            return null;
        });
        assertEquals(Arrays.asList(1), selection());
        int ctrl = InputEvent.CTRL_DOWN_MASK;
        onEdt(() -> {
            press(t, 1, 2, ctrl);
            return null;
        });
        // Cell (1, 2) with four columns is record 6, and ctrl adds it to record 1.
        assertEquals("ctrl adds", Arrays.asList(1, 6), selection());
        onEdt(() -> {
            press(t, 0, 3, InputEvent.SHIFT_DOWN_MASK);
            return null;
        });
        // Shift spans from the last pressed cell (1, 2) to (0, 3), which covers records 2, 3, 6
        // and 7.
        assertEquals("shift selects the rectangle from the last cell", Arrays.asList(2, 3, 6, 7), selection());
        onEdt(() -> {
            mouse(t, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 1);
            // Several drag events to (1, 1) come before the release; the rectangle from (0, 0)
            // covers records 0, 1, 4 and 5.
            for (int i = 0; i < 10; i++) {
                mouse(t, MouseEvent.MOUSE_DRAGGED, 1, 1, 0, 0);
            }
            mouse(t, MouseEvent.MOUSE_RELEASED, 1, 1, 0, 1);
            return null;
        });
        assertEquals("a drag selects the rectangle", Arrays.asList(0, 1, 4, 5), selection());
        onEdt(() -> {
            Fixture.key(t, KeyEvent.VK_RIGHT, 0);
            return null;
        });
        // Right moves from the drag's end cell (1, 1) to (1, 2), a single selection of record 6.
        assertEquals(Arrays.asList(6), selection());
        onEdt(() -> {
            Fixture.key(t, KeyEvent.VK_UP, 0);
            Fixture.key(t, KeyEvent.VK_LEFT, ctrl);
            return null;
        });
        // Up goes to (0, 2), which is record 2; ctrl-left then adds (0, 1), which is record 1 and
        // the one the text field shows as Caffeine.
        assertEquals("up, then ctrl-left adds", Arrays.asList(1, 2), selection());
        Fixture.settle();
        assertEquals("the other widgets follow", "Caffeine", Fixture.find(
                f.widget(WBTextField.class).getBrowseModeComponent(), JTextComponent.class).getText());

        // A one-column matrix starts at the top, so selecting record 7 from outside must scroll it
        // into view.
        MolMatrixTable one = restore(settings(f.sample, 1), "cpd_structure").getTable();
        assertEquals(0, one.getVisibleRect().y);
        onEdt(() -> {
            f.sample.resultSet.getRootVertexState().setSelection(SelectionDescription.create(7));
            return null;
        });
        Fixture.settle();
        assertTrue("scrolled to the selected row", one.getVisibleRect().contains(one.getCellRect(7, 0, true)));
    }

    @Test
    public void aDragOverTheEmptyCellOfTheLastRowSelectsTheRecordsOfTheRectangle() throws Exception {
        // Three columns over eight records leave cell (2, 2) empty. Dragging from (1, 2) to (2, 1)
        // covers records 4, 5 and 7 and the empty cell.
        MolMatrixTable t = restore(settings(f.sample, 3), "cpd_structure").getTable();
        onEdt(() -> {
            mouse(t, MouseEvent.MOUSE_PRESSED, 1, 2, 0, 1);
            for (int i = 0; i < 10; i++) {
                mouse(t, MouseEvent.MOUSE_DRAGGED, 2, 1, 0, 0);
            }
            mouse(t, MouseEvent.MOUSE_RELEASED, 2, 1, 0, 1);
            return null;
        });
        assertEquals(Arrays.asList(4, 5, 7), selection());
    }

    @Test
    public void editingACellOpensTheSketcherAndStoresTheStructure() throws Exception {
        MolMatrixTable t = w.getTable();
        Fixture.Dialogs.answer = d -> sketch(d, "c1ccncc1", "Save");
        onEdt(() -> {
            press(t, 0, 1, 0);
            // A second press on the selected cell, with click count 2, is the double click that
            // opens the sketcher.
            mouse(t, MouseEvent.MOUSE_PRESSED, 0, 1, 0, 2);
            return null;
        });
        Fixture.settle();
        assertEquals(1, Fixture.Dialogs.SHOWN.size());
        // Save stores the structure into record 1, the record at cell (0, 1).
        assertEquals("c1ccncc1", String.valueOf(f.value(1, "cpd_structure")));
        assertEquals("c1ccncc1|Name|Caffeine", cell(t, 0, 1));

        Fixture.Dialogs.answer = d -> sketch(d, "CCCC", "Cancel");
        onEdt(() -> {
            // Cancel in the sketcher leaves the stored structure as it was.
            w.startEdit();
            return null;
        });
        Fixture.settle();
        assertEquals("the host's edit action opens it too", 2, Fixture.Dialogs.SHOWN.size());
        assertEquals("c1ccncc1", String.valueOf(f.value(1, "cpd_structure")));
    }

    @Test
    public void headerMenusSetColumnsAndRowsAndTheCornerMenuInsertsARowAndSwitchesTheLayer() throws Exception {
        MolMatrixTable t = w.getTable();
        // Two columns over eight records make four rows, which moves record 6 to (3, 0).
        popup(t.getTableHeader(), "Columns", "2", true);
        assertEquals(2, w.getWidgetSettings().getColumnsCount());
        assertEquals(2, t.getColumnCount());
        assertEquals(4, t.getRowCount());
        assertEquals("CCO|Name|Ethanol", cell(t, 3, 0));

        JScrollPane sp = w.getBrowseScrollPane();
        int height = sp.getViewport().getHeight();
        popup(sp.getRowHeader().getView(), "Rows", "4", true);
        // Four rows per view make the cell height the viewport height divided by four, in integer
        // division.
        assertEquals(height / 4, w.getWidgetSettings().getCellHeight());
        assertEquals(height / 4, t.getRowHeight());

        onEdt(() -> t.requestFocusInWindow());
        Fixture.settle();
        Component corner = sp.getCorner(JScrollPane.UPPER_LEFT_CORNER);
        // The insert asks for a name in an input line, which the answer fills and confirms.
        Fixture.Dialogs.answer = d -> {
            ((NotifyDescriptor.InputLine) d).setInputText("Water");
            return NotifyDescriptor.OK_OPTION;
        };
        popup(corner, null, "Insert Row", false);
        // Nine records over two columns make five rows; the new record 8 sits at (4, 0) with no
        // structure.
        assertEquals(9, f.sample.resultSet.getRootVertexState().getSize());
        assertEquals("the new row is selected", Arrays.asList(8), selection());
        assertEquals(5, t.getRowCount());
        assertEquals("the new row has no structure", "<no data>|Name|Water", cell(t, 4, 0));

        onEdt(() -> {
            f.sample.resultSet.getRootVertexState().setSelection(SelectionDescription.create(Arrays.asList(2, 5)));
            return null;
        });
        Fixture.settle();
        // The Selection layer shows only records 2 and 5, one row of two; Current Results then
        // brings back all five rows.
        popup(corner, "Data", "Selection", false);
        assertEquals(1, t.getRowCount());
        assertEquals("CC(=O)NC1=CC=C(O)C=C1|Name|Paracetamol", cell(t, 0, 0));
        assertEquals("CN1CCC23C4C1CC5=C2C(=C(C=C5)O)OC3C(C=C4)O|Name|Morphine", cell(t, 0, 1));
        popup(corner, "Data", "Current Results", false);
        assertEquals(5, t.getRowCount());
    }

    /** The text field the label with the text is for. */
    private static JTextField labelled(Component c, String label) {
        for (JLabel l : Fixture.findAll(c, JLabel.class)) {
            if (label.equals(l.getText())) {
                return (JTextField) l.getLabelFor();
            }
        }
        throw new AssertionError("no label " + label);
    }

    @Test
    public void theCustomizerChangesTheGridAndKeepsItInTheSettings() throws Exception {
        List<String> tabs = new ArrayList<>();
        // One answer serves two dialogs: the customizer, and the field selector that its Select
        // Fields button opens from inside it.
        Fixture.Dialogs.answer = d -> {
            if (d.getMessage() instanceof MolMatrixCustomizer) {
                Component c = (Component) d.getMessage();
                JTabbedPane pane = Fixture.find(c, JTabbedPane.class);
                for (int i = 0; i < pane.getTabCount(); i++) {
                    // Each tab title is recorded, with (empty) added when its panel has no
                    // components.
                    tabs.add(pane.getTitleAt(i) + (((JComponent) pane.getComponentAt(i)).getComponentCount() > 0 ? "" : " (empty)"));
                }
                for (AbstractButton b : Fixture.findAll(c, AbstractButton.class)) {
                    if ("Select Fields...".equals(b.getText())) {
                        b.doClick();
                    }
                }
                // Columns is set to 3 and the customizer is closed rather than confirmed; the
                // asserts below show that both changes were kept.
                labelled(c, "Columns:").setText("3");
                return NotifyDescriptor.CLOSED_OPTION;
            }
            // the field selector: add Mol weight after Name
            Component c = (Component) d.getMessage();
            @SuppressWarnings("unchecked")
            JList<DFField> available = Fixture.find(c, JList.class);
            for (String id : new String[]{"cpd_mw"}) {
                available.setSelectedValue(f.sample.field(id), false);
                for (JButton b : Fixture.findAll(c, JButton.class)) {
                    if ("Add >".equals(b.getText())) {
                        b.doClick();
                    }
                }
            }
            // The selector is answered with its first option.
            return d.getOptions()[0];
        };
        onEdt(() -> w.getTable().requestFocusInWindow());
        Fixture.settle();
        popup(w.getBrowseScrollPane().getCorner(JScrollPane.UPPER_LEFT_CORNER), null, "Widget Properties...", false);
        assertEquals(Arrays.asList("Structure", "Structure Field (empty)", "Extra Fields", "Matrix"), tabs);
        MolMatrixTable t = w.getTable();
        // Three columns over eight records make three rows; record 3 is at (1, 0) and now has the
        // added weight line.
        assertEquals(3, t.getColumnCount());
        assertEquals(3, t.getRowCount());
        assertEquals("CC(C)CC1=CC=C(C=C1)C(C)C(=O)O|Name|Ibuprofen|Mol\nweight|206.28", cell(t, 1, 0));
        MolMatrixSettings s = w.getWidgetSettings();
        assertEquals(3, s.getColumnsCount());
        assertEquals(Arrays.asList("cpd_name", "cpd_mw"), s.getExtraFieldIds());
        // The settings keep both extra field ids, and the saved form model carries both fields.
        assertEquals(2, s.toFormsModel(w.getBoundFields()).getExtraFields().size());
    }

    @Test
    public void aStructureDrawnInQueryModeLeavesTheMatchingRows() throws Exception {
        f.mode(ViewMode.QUERY);
        // The query sketcher's Set Query button answers it with the drawn structure.
        Fixture.Dialogs.answer = d -> sketch(d, "c1ccccc1", "Set Query");
        onEdt(() -> {
            for (JLabel l : Fixture.findAll(w.getQueryModePanel(), JLabel.class)) {
                // The prompt label is double-clicked to open the sketcher.
                if ("Double-click to draw a query structure".equals(l.getText())) {
                    Fixture.click(l, 2, MouseEvent.BUTTON1);
                }
            }
            return null;
        });
        Fixture.settle();
        assertEquals(1, Fixture.Dialogs.SHOWN.size());
        assertNull("the query shows the structure, not the prompt", Fixture.find(w.getQueryModePanel(), SpecValuePanel.class));
        f.runQuery();
        // Five records match; over four columns they make two rows, with the fifth at (1, 0).
        assertEquals(5, f.sample.resultSet.getRootVertexState().getSize());
        MolMatrixTable t = w.getTable();
        assertEquals(2, t.getRowCount());
        assertEquals("CC(=O)NC1=CC=C(O)C=C1|Name|Paracetamol", cell(t, 0, 1));
        assertEquals("c1ccccc1|Name|Benzene", cell(t, 1, 0));
    }

    @Test
    public void aSavedMatrixComesBackAndItsFieldsAreRemapped() throws Exception {
        MolMatrixWidget m = restore(settings(f.sample, 3, "cpd_name", "cpd_mw"), "cpd_structure");
        assertEquals("CC(=O)OC1=CC=CC=C1C(=O)O|Name|Aspirin|Mol\nweight|180.16", cell(m.getTable(), 0, 0));
        // saved as the host saves a form, remapped as the host does on a schema change
        com.chemaxon.ijc.form.api.MolMatrixWidget saved = m.getWidgetSettings().toFormsModel(m.getBoundFields());
        Map<DFField, DFField> mapping = new HashMap<>();
        // Name is mapped to notes and weight is removed, so the restored matrix keeps notes as its
        // only extra field.
        mapping.put(f.sample.field("cpd_name"), f.sample.field("cpd_notes"));
        mapping.put(f.sample.field("cpd_mw"), null);
        MolMatrixPaneFactory factory = (MolMatrixPaneFactory) IJCWidgetFactoriesProvider.getDefault().findFactoryById(FACTORY);
        factory.updateWidgetFields(saved, mapping);

        // The settings are rebuilt from the remapped model, using the sample schema and the form's
        // classifier.
        MolMatrixWidget back = restore(new MolMatrixSettings(saved, f.sample.schema, f.form.getClassifier()), "cpd_structure");
        MolMatrixTable t = back.getTable();
        assertEquals(3, t.getColumnCount());
        assertEquals(Arrays.asList("cpd_notes"), back.getWidgetSettings().getExtraFieldIds());
        // Three columns again, so cell (0, 1) is record 1, which now shows its notes.
        assertEquals("CN1C=NC2=C1C(=O)N(C(=O)N2C)C|Notes|Central nervous system stimulant.", cell(t, 0, 1));
    }
}
