/*
 * Tests the outline widget, a tree table that groups the compounds by group fields and shows value
 * columns with per-group aggregates. The tests cover creating and rebinding through the factory's
 * dialogs, expanding and collapsing groups, syncing the selection with the result set's root
 * vertex state in both directions, editing a leaf with undo, the customizer, dragging columns,
 * saving and restoring settings, and remapping fields. The helpers act as a user or the host
 * would: create and restore replace the sample's outline on the form and reassign w, while rows
 * and headers read back what the BrowseOutline shows as strings. The outline pushes selections
 * through its own one-thread queue, so every read of rows or selection first waits for that queue
 * to drain.
 */
package com.im.ijc.widgets.outline;

import static com.im.ijc.widgets.Fixture.onEdt;
import static com.im.ijc.widgets.Fixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.chemaxon.ijc.form.api.TreeTableColumn;
import com.chemaxon.ijc.form.api.TreeTableWidget;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.SelectionDescription;
import com.im.df.mem.FieldType;
import com.im.ijc.core.api.ui.FieldSelectorPanel;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;
import com.im.ijc.widgets.molmatrix.MolMatrixTable;
import com.im.ijc.widgets.molmatrix.MolMatrixWidget;
import com.im.ijc.widgets.table.settings.TableEditorPanel;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;
import org.openide.DialogDescriptor;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Index;
import org.openide.nodes.Node;

public class OutlineWidgetTest {

    private final SampleForm f;
    /**
     * Not final, because create and restore replace the sample's outline with a new one.
     */
    private OutlineWidget w;

    public OutlineWidgetTest() throws Exception {
        f = new SampleForm();
        w = f.widget(OutlineWidget.class);
    }

    @After
    public void close() throws Exception {
        f.close();
    }

    private static OutlineFactory factory() {
        // Looked up by id through the factories provider, the same way the host finds it.
        return (OutlineFactory) IJCWidgetFactoriesProvider.getDefault().findFactoryById("outlineWidgetFactory");
    }

    /** The outline's factory asks to rebind the widget, with the id given, and the dialog's answer is applied. */
    private void rebindThroughTheDialog(String id) throws Exception {
        onEdt(() -> {
            // The widget's current settings and bound fields go into the descriptor, so the dialog
            // opens from the present grouping; get() fails the test if the dialog is declined.
            DesignerHandleDescriptor bound = DesignerHandleDescriptor.of(id, "outlineWidgetFactory", f.sample.view,
                    w.getWidgetSettings(), w.getBoundFields());
            w.rebind(factory().askRebind(bound, Collections.<DFField>emptyList()).get());
            return null;
        });
        settle();
    }

    private DFField[] fields(String... ids) {
        DFField[] fields = new DFField[ids.length];
        for (int i = 0; i < ids.length; i++) {
            fields[i] = f.sample.field(ids[i]);
        }
        return fields;
    }

    /** Adds the fields to the chosen ones of the selector, one at a time, as a user would. */
    private static void choose(FieldSelectorPanel selector, DFField... fields) {
        move(selector, "Add >", fields);
    }

    /** Selects each field in the list the button takes from (Add: available, Remove: chosen) and clicks it. */
    private static void move(FieldSelectorPanel selector, String button, DFField... fields) {
        // Relies on the selector's lists being in component order: the first JList holds the
        // available fields and the second the chosen ones.
        JList<?> from = Fixture.findAll(selector, JList.class).get(button.equals("Add >") ? 0 : 1);
        for (DFField field : fields) {
            from.setSelectedValue(field, false);
            // Every button carrying that text is clicked, once for each field.
            for (JButton b : Fixture.findAll(selector, JButton.class)) {
                if (b.getText().equals(button)) {
                    b.doClick();
                }
            }
        }
    }

    /**
     * A new outline on the form, as the host adds one: the create dialog is answered with the
     * group and value fields, the factory makes the widget and the form activates it.
     */
    private OutlineWidget create(String[] groupFields, String... valueFields) throws Exception {
        Fixture.Dialogs.answer = d -> {
            List<FieldSelectorPanel> selectors = Fixture.findAll((Component) d.getMessage(), FieldSelectorPanel.class);
            choose(selectors.get(0), fields(groupFields));
            choose(selectors.get(1), fields(valueFields));
            // OK is returned only when the dialog reports a valid choice; otherwise askRebind
            // yields no result and get() below fails the test.
            return ((DialogDescriptor) d).isValid() ? NotifyDescriptor.OK_OPTION : NotifyDescriptor.CLOSED_OPTION;
        };
        // No settings and no fields, so the create dialog starts empty.
        DesignerHandleDescriptor empty = DesignerHandleDescriptor.of("new-outline", "outlineWidgetFactory", f.sample.view, null,
                Collections.<DFField>emptyList());
        OutlineWidget created = onEdt(() -> {
            OutlineWidget widget = (OutlineWidget) factory().createWidget(factory().askRebind(empty, Collections.<DFField>emptyList()).get());
            // The sample's outline is removed first, so only the new outline is on the form.
            f.form.removeWidget(w);
            widget.getFormData().setBounds(new Rectangle(630, 315, 450, 200));
            f.form.addWidget(widget);
            return widget;
        });
        settle();
        return created;
    }

    /**
     * The rows as shown: a group row as its key and "(count)" (from the tree column's renderer),
     * a leaf as "-", then the value of each visible column; "*" marks a selected row. Read once the
     * outline's selection queue is done.
     */
    private List<String> rows() throws Exception {
        // The selection queue is drained first so the " *" marks match the vertex state.
        waitForSelectionQueue();
        return onEdt(() -> {
            BrowseOutline o = w.getBrowseOutline();
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < o.getRowCount(); r++) {
                // The tree cell is rendered through prepareRenderer and its non-empty label texts
                // are joined in component order, so a group row reads as count then key, for
                // example "(2) Analgesic".
                Component tree = o.prepareRenderer(o.getCellRenderer(r, 0), r, 0);
                StringBuilder row = new StringBuilder();
                for (JLabel l : Fixture.findAll(tree, JLabel.class)) {
                    if (l.getText() != null && !l.getText().isEmpty()) {
                        row.append(row.length() == 0 ? "" : " ").append(l.getText());
                    }
                }
                // A leaf's tree cell has no label text, so it is shown as "-".
                row.append(row.length() == 0 ? "-" : "");
                for (int c = 1; c < o.getColumnCount(); c++) {
                    // Columns from 1 on are the value columns; a group row has no value in a
                    // column without an aggregate, shown as "null".
                    row.append(" | ").append(o.getValueAt(r, c));
                }
                rows.add(row + (o.isRowSelected(r) ? " *" : ""));
            }
            return rows;
        });
    }

    /** A double click on the tree cell of the row, which expands or collapses a group. */
    private void toggle(int row) throws Exception {
        onEdt(() -> {
            BrowseOutline o = w.getBrowseOutline();
            Rectangle cell = o.getCellRect(row, 0, false);
            // A press with click count 2 at five pixels inside the cell is passed to editCellAt,
            // so the tree column's editor sees a double click and toggles the group.
            o.editCellAt(row, 0, new MouseEvent(o, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 5, cell.y + 5, 2, false));
            return null;
        });
        settle();
    }

    /** On the event thread: a click on the cell (toggle: with Ctrl), as the table's mouse handler does it. */
    private void click(int row, boolean toggle) throws Exception {
        onEdt(() -> {
            // Column 1 is a value column rather than the tree column, so the click selects without
            // expanding; toggle adds to the selection as Ctrl does, and extend is always false.
            w.getBrowseOutline().changeSelection(row, 1, toggle, false);
            return null;
        });
        settle();
        waitForSelectionQueue();
    }

    /** The outline pushes the selection on its own one-thread queue: waits for it, then settles. */
    private void waitForSelectionQueue() throws Exception {
        // Reads the private selectionUpdater field by reflection, so renaming that field breaks
        // this helper.
        java.lang.reflect.Field updater = BrowseSelectionModel.class.getDeclaredField("selectionUpdater");
        updater.setAccessible(true);
        ((org.openide.util.RequestProcessor) updater.get(w.getBrowseOutline().getSelectionModel())).post(() -> { }).waitFinished();
        settle();
    }

    private SelectionDescription selection() {
        return f.sample.resultSet.getRootVertexState().getSelection();
    }

    /** The outline pushes a selection on its own background thread: waits a while for it. */
    private void assertSelection(String message, SelectionDescription expected) throws Exception {
        // Polls up to 50 times 50 ms, about 2.5 s, before the assertion reports any mismatch.
        for (int i = 0; i < 50 && !expected.equals(selection()); i++) {
            Thread.sleep(50);
        }
        assertEquals(message, expected, selection());
        settle();
    }

    @Test
    public void createDialogGroupsTheRowsOneLevelPerGroupFieldWithCountsThatExpandAndCollapse() throws Exception {
        // Groups by class, then by H-bond donors, showing name and mol weight.
        w = create(new String[]{"cpd_class", "cpd_hbd"}, "cpd_name", "cpd_mw");
        assertEquals("Class", w.getWidgetSettings().getBorder().getTitle());
        // the selected row's groups are open
        assertEquals(Arrays.asList("(2) Analgesic | null | null", "(1) 1 | null | null", "- | Aspirin | 180.16 *",
                "(2) 2 | null | null", "(1) Anti-inflammatory | null | null", "(2) Solvent | null | null",
                "(1) Stimulant | null | null"), rows());
        // Collapsing Analgesic at row 0 hides its subgroups and leaves the four top-level groups.
        toggle(0);
        assertEquals(Arrays.asList("(2) Analgesic | null | null", "(1) Anti-inflammatory | null | null",
                "(2) Solvent | null | null", "(1) Stimulant | null | null"), rows());
        // After the collapse, Stimulant is row 3; expanding it shows its subgroup "0" with two
        // rows at row 4, which the next toggle opens to Caffeine and Nicotine.
        toggle(3);
        assertEquals(Arrays.asList("(1) Stimulant | null | null", "(2) 0 | null | null"), rows().subList(3, 5));
        toggle(4);
        assertEquals(Arrays.asList("- | Caffeine | 194.19", "- | Nicotine | 162.23"), rows().subList(5, 7));
    }

    @Test
    public void rebindDialogRegroupsTheOutlineTheFormShows() throws Exception {
        // Removing the only group field disables OK, which the dialog reports through isValid;
        // choosing cpd_hbd instead makes it valid again.
        Fixture.Dialogs.answer = d -> {
            FieldSelectorPanel groups = Fixture.findAll((Component) d.getMessage(), FieldSelectorPanel.class).get(0);
            move(groups, "< Remove", fields("cpd_class"));
            assertFalse("no group field: OK is disabled", ((DialogDescriptor) d).isValid());
            choose(groups, fields("cpd_hbd"));
            return NotifyDescriptor.OK_OPTION;
        };
        rebindThroughTheDialog("outline");
        // Group "0" shows the average mol weight of its three rows, 144.8433…; no row's name is
        // aggregated, so Name shows null.
        assertEquals(Arrays.asList("(3) 0 | null | 144.84333333333333", "(3) 1 | null | 144.17", "- | Aspirin | 180.16 *"),
                rows().subList(0, 3));
        BrowseOutline o = w.getBrowseOutline();
        // Point (5, 5) of the outline, converted to form coordinates, must hit the new outline, so
        // the rebind replaced the component the form shows and not only the settings.
        Point p = onEdt(() -> SwingUtilities.convertPoint(o, 5, 5, f.form));
        assertSame("the new outline is the one shown", o, onEdt(() -> SwingUtilities.getDeepestComponentAt(f.form, p.x, p.y)));
    }

    @Test
    public void rebindDialogKeepsTheBorderTitle() throws Exception {
        w = create(new String[]{"cpd_class"}, "cpd_name");
        // Approving without changes must keep the title the create dialog set.
        Fixture.Dialogs.answer = d -> NotifyDescriptor.OK_OPTION;
        rebindThroughTheDialog("new-outline");
        assertEquals("Class", w.getWidgetSettings().getBorder().getTitle());
    }

    @Test
    public void groupRowsShowTheAggregateOfTheirRows() throws Exception {
        // A group's mol weight is the average of its leaves: Analgesic is (180.16 + 151.16 +
        // 285.34) / 3 = 205.5533….
        assertEquals(Arrays.asList("(3) Analgesic | null | 205.5533333333333", "- | Aspirin | 180.16 *", "- | Paracetamol | 151.16",
                "- | Morphine | 285.34", "(1) Anti-inflammatory | null | 206.28", "(2) Solvent | null | 62.09",
                "(2) Stimulant | null | 178.20999999999998"), rows());
        // an edit stored from another widget (the sheet) repaints the leaf and its group
        BrowseOutline o = w.getBrowseOutline();
        List<Rectangle> repainted = new CopyOnWriteArrayList<>();
        // This manager records every dirty region posted for the outline; the finally block puts
        // back the default manager so later tests paint normally.
        RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent c, int x, int y, int width, int height) {
                if (c == o) {
                    repainted.add(new Rectangle(x, y, width, height));
                }
            }
        });
        try {
            // Row 0 is Aspirin; changing its mol weight to 181.5 makes Analgesic (181.5 + 151.16 +
            // 285.34) / 3 = 206.0.
            Map<String, Object> mw = Collections.<String, Object>singletonMap("cpd_mw", 181.5);
            f.sample.compounds.getDataProvider().update(Collections.singletonList(DFUpdateDescription.create(f.sample.compounds,
                    f.sample.compounds.getDataProvider().getIds().get(0), mw)), null, "Mol weight", null);
            settle();
        } finally {
            RepaintManager.setCurrentManager(null);
        }
        assertEquals(Arrays.asList("(3) Analgesic | null | 206.0", "- | Aspirin | 181.5 *"), rows().subList(0, 2));
        for (int row = 0; row < 2; row++) {
            // The mol weight cell of the group row and of the leaf must each lie inside a recorded
            // dirty region.
            Rectangle cell = o.getCellRect(row, 2, false);
            assertTrue("row " + row + " repainted", repainted.stream().anyMatch(r -> r.contains(cell)));
        }
    }

    @Test
    public void selectingRowsSelectsThemInTheVertexStateAndBack() throws Exception {
        assertEquals("- | Aspirin | 180.16 *", rows().get(1));
        // A group row stands for no result row, so clicking it clears the selection and removes
        // Aspirin's mark.
        click(0, false);
        assertSelection("a group row selects no row", SelectionDescription.create(new int[0]));
        assertEquals("- | Aspirin | 180.16", rows().get(1));
        click(2, false);
        assertSelection("the first click on an empty selection", SelectionDescription.create(2));
        // Outline row 3 is Morphine, result row 5; with Ctrl it is added to result row 2,
        // Paracetamol.
        click(3, true);
        assertSelection("Ctrl adds a row", SelectionDescription.create(2, 5));
        f.move(-1);
        // Result row 1 is Caffeine, which the outline shows under Stimulant at row 7, while
        // Morphine is no longer marked.
        assertEquals(SelectionDescription.create(1), selection());
        List<String> rows = rows();
        assertEquals("(2) Stimulant | null | 178.20999999999998", rows.get(6));
        assertEquals("- | Caffeine | 194.19 *", rows.get(7));
        assertEquals("- | Morphine | 285.34", rows.get(3));
    }

    @Test
    public void rowsSelectedInAnotherWidgetStaySelected() throws Exception {
        SelectionDescription all = SelectionDescription.create(0, 1, 2, 3, 4, 5, 6, 7);
        // as the molecule matrix does on a shift-click: the clicked row, then the range
        onEdt(() -> {
            // Two selections are set back to back; the outline must not push back its view of the
            // first one after the full range arrives.
            f.sample.resultSet.getRootVertexState().setSelection(SelectionDescription.create(7));
            f.sample.resultSet.getRootVertexState().setSelection(all);
            return null;
        });
        settle();
        // Waited twice, so tasks that the first drained batch posted to the queue have also run.
        waitForSelectionQueue();
        waitForSelectionQueue();
        assertEquals(all, selection());
    }

    /** A press and a release on the middle of the molecule matrix cell, posted to the window as the system does. */
    private void clickMatrix(int row, int column, int modifiers) throws Exception {
        MolMatrixTable t = f.widget(MolMatrixWidget.class).getTable();
        Rectangle cell = onEdt(() -> t.getCellRect(row, column, false));
        onEdt(() -> {
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                // Press and release go to the matrix through Fixture.post with the left button
                // down mask plus the given modifiers, aimed at the cell's centre.
                Fixture.post(t, id, cell.x + cell.width / 2, cell.y + cell.height / 2, InputEvent.BUTTON1_DOWN_MASK | modifiers, MouseEvent.BUTTON1);
            }
            return null;
        });
        settle();
        waitForSelectionQueue();
    }

    @Test
    public void everyRowOfARangeShiftClickedInTheMoleculeMatrixIsMarked() throws Exception {
        clickMatrix(0, 0, 0);
        // The shift-click selects the range from the first cell to this one, which the matrix
        // gives as result rows 0, 1, 4 and 5; every leaf of the range must be marked, not only the
        // clicked one.
        clickMatrix(1, 1, InputEvent.SHIFT_DOWN_MASK);
        assertEquals(SelectionDescription.create(0, 1, 4, 5), selection());
        List<String> marked = new ArrayList<>();
        for (String row : rows()) {
            if (row.endsWith(" *")) {
                marked.add(row);
            }
        }
        assertEquals(Arrays.asList("- | Aspirin | 180.16 *", "- | Morphine | 285.34 *", "- | Caffeine | 194.19 *",
                "- | Nicotine | 162.23 *"), marked);
    }

    @Test
    public void editingALeafStoresTheValueWithUndoAndMovesTheLeafToItsNewGroup() throws Exception {
        // Groups by H-bond donors and shows that field as a value column, so editing it moves the
        // leaf between groups.
        w = create(new String[]{"cpd_hbd"}, "cpd_name", "cpd_hbd");
        assertEquals(Arrays.asList("(3) 0 | null | 0", "(3) 1 | null | 1", "- | Aspirin | 1 *", "- | Ibuprofen | 1",
                "- | Ethanol | 1", "(2) 2 | null | 2"), rows());
        onEdt(() -> {
            BrowseOutline o = w.getBrowseOutline();
            // Row 2 is Aspirin's leaf and column 2 its H-bond donors cell; stopCellEditing commits
            // the text "2".
            o.editCellAt(2, 2);
            ((JTextComponent) o.getEditorComponent()).setText("2");
            return o.getCellEditor().stopCellEditing();
        });
        settle();
        assertEquals(2, f.value(0, "cpd_hbd"));
        assertEquals("the edited row stays selected", SelectionDescription.create(0), selection());
        // Aspirin leaves group "1" (count 3 to 2) for group "2" (count 2 to 3) and keeps its
        // selection mark.
        assertEquals(Arrays.asList("(3) 0 | null | 0", "(2) 1 | null | 1", "- | Ibuprofen | 1", "- | Ethanol | 1",
                "(3) 2 | null | 2", "- | Aspirin | 2 *", "- | Paracetamol | 2", "- | Morphine | 2"), rows());
        onEdt(() -> {
            // Undoing the edit must store 1 again and move Aspirin back under group "1".
            f.sample.view.getUndoManager().undo();
            return null;
        });
        settle();
        assertEquals(1, f.value(0, "cpd_hbd"));
        assertEquals(Arrays.asList("(3) 1 | null | 1", "- | Aspirin | 1 *"), rows().subList(1, 3));
    }

    /** The child of the node whose display name is the name. */
    private static Node child(Node node, String name) {
        // Matches on display name and throws an AssertionError when no child has it.
        for (Node n : node.getChildren().getNodes()) {
            if (n.getDisplayName().equals(name)) {
                return n;
            }
        }
        throw new AssertionError("no node " + name);
    }

    /** Moves the node one up among its siblings, as its Move Up action does. */
    private static void moveUp(Node node) {
        // The Index comes from the parent's lookup, so the parent must provide one.
        Index index = node.getParentNode().getLookup().lookup(Index.class);
        index.moveUp(index.indexOf(node));
    }

    @Test
    public void customizerChangesColumnsAndTheSettingsKeepThem() throws Exception {
        w = create(new String[]{"cpd_class", "cpd_hbd"}, "cpd_name", "cpd_mw");
        // The customizer's root has the group fields as its first child and the value columns as
        // its second; the answer reorders both, sets aggregates, a title and a width, then clicks
        // Close and returns CLOSED_OPTION.
        Fixture.Dialogs.answer = d -> {
            TableEditorPanel panel = (TableEditorPanel) d.getMessage();
            Node root = panel.getExplorerManager().getRootContext();
            Node groups = root.getChildren().getNodes()[0];
            Node columns = root.getChildren().getNodes()[1];
            moveUp(child(groups, "H-bond donors"));
            moveUp(child(columns, "Mol weight"));
            Fixture.setProperty(child(columns, "Mol weight"), "aggregateFunction", "MAX");
            Fixture.setProperty(child(columns, "H-bond donors"), "visible", true);
            Fixture.setProperty(child(columns, "H-bond donors"), "aggregateFunction", "SUM");
            Fixture.setProperty(child(columns, "Name"), "aggregateFunction", "MIN");
            Fixture.setProperty(child(columns, "Name"), "title", "Compound");
            Fixture.setProperty(child(columns, "Name"), "width", 116);
            for (JButton b : Fixture.findAll(panel, JButton.class)) {
                if (b.getText().equals("Close")) {
                    b.doClick();
                }
            }
            return NotifyDescriptor.CLOSED_OPTION;
        };
        onEdt(() -> {
            w.customizeUISettings();
            return null;
        });
        settle();
        // Groups is the tree column; the value columns follow the new order, with Name retitled
        // Compound and H-bond donors now visible.
        assertEquals(Arrays.asList("Groups", "Mol weight", "Compound", "H-bond donors"), headers());
        // Group "0" now shows MAX mol weight 194.19, MIN name Benzene and SUM H-bond donors 0.
        assertEquals(Arrays.asList("(2) 0 | 194.19 | Benzene | 0", "(3) 1 | 206.28 | Aspirin | 1",
                "(1) Analgesic | 180.16 | Aspirin | 1.0", "- | 180.16 | Aspirin | 1 *"), rows().subList(0, 4));

        // The saved forms model must keep every change: groups in their new order, column order,
        // aggregates, title, width and visibility.
        TreeTableWidget saved = w.getWidgetSettings().toFormsModel(null);
        assertEquals(Arrays.asList("cpd_hbd", "cpd_class"), fieldIds(saved.getGroupColumns()));
        List<TreeTableColumn> values = saved.getValueColumns();
        assertEquals(Arrays.asList("cpd_mw", "cpd_name"), fieldIds(values).subList(0, 2));
        assertEquals("MAX", values.get(0).getAggregateFunction());
        assertEquals("Compound", values.get(1).getTitle());
        // The saved width equals the live width of the Compound column, column 2 of the column
        // model.
        assertEquals(onEdt(() -> w.getBrowseOutline().getColumnModel().getColumn(2).getWidth()), (Integer) values.get(1).getWidth());
        TreeTableColumn hbd = values.get(fieldIds(values).indexOf("cpd_hbd"));
        assertTrue(hbd.isVisible());
        assertEquals("SUM", hbd.getAggregateFunction());
    }

    @Test
    public void draggingAColumnMovesItsSettingsEntry() throws Exception {
        onEdt(() -> {
            // Swapping Name and Mol weight in the column model must swap their entries in the
            // settings too.
            w.getBrowseOutline().getColumnModel().moveColumn(1, 2);
            return null;
        });
        settle();
        assertEquals(Arrays.asList("Groups", "Mol weight", "Name"), headers());
        List<String> saved = fieldIds(w.getWidgetSettings().toFormsModel(null).getValueColumns());
        assertEquals(Arrays.asList("cpd_mw", "cpd_name"), saved.subList(0, 2));
        // The saved value columns hold one entry for every field of the entity, not only the
        // visible ones.
        assertEquals(f.sample.compounds.getFields().getItems().size(), saved.size());
        // over the tree column: the value columns keep their order
        onEdt(() -> {
            // Moving a value column to index 0, in front of the tree column, changes only the
            // header order; the saved value columns stay as they were.
            w.getBrowseOutline().getColumnModel().moveColumn(1, 0);
            return null;
        });
        assertEquals(Arrays.asList("Mol weight", "Groups", "Name"), headers());
        assertEquals(saved, fieldIds(w.getWidgetSettings().toFormsModel(null).getValueColumns()));
    }

    /** Restores an outline from the saved forms model, as the host opens a saved form. */
    private OutlineWidget restore(TreeTableWidget saved) throws Exception {
        // The settings are rebuilt from the saved forms model and the sample schema, then
        // restoreWidget makes the widget, which replaces the current outline on the form.
        OutlineWidget restored = onEdt(() -> {
            OutlineWidget widget = (OutlineWidget) factory().restoreWidget(DesignerHandleDescriptor.of("restored", "outlineWidgetFactory",
                    f.sample.view, new OutlineSettings(saved, f.sample.schema), Collections.<DFField>emptyList()));
            f.form.removeWidget(w);
            widget.getFormData().setBounds(new Rectangle(630, 315, 450, 200));
            f.form.addWidget(widget);
            return widget;
        });
        settle();
        return restored;
    }

    @Test
    public void aSavedOutlineIsRestoredAndUpdateWidgetFieldsRemapsItsColumns() throws Exception {
        List<String> shown = rows();
        TreeTableWidget saved = w.getWidgetSettings().toFormsModel(null);
        w = restore(saved);
        // A save and restore round trip must show the same rows, marks included.
        assertEquals(shown, rows());

        // A new float field on the entity becomes the target of cpd_mw in the mapping; every other
        // field maps to itself.
        DFField mw2 = onEdt(() -> f.sample.compounds.addField("cpd_mw2", "Mol weight 2", FieldType.FLOAT, false));
        Map<DFField, DFField> mapping = new HashMap<>();
        for (DFField field : f.sample.compounds.getFields().getItems()) {
            mapping.put(field, field);
        }
        mapping.put(f.sample.field("cpd_mw"), mw2);
        // a group field can only become a field whose values sort
        mapping.put(f.sample.field("cpd_class"), f.sample.field("cpd_synonyms"));
        saved = w.getWidgetSettings().toFormsModel(null);
        factory().updateWidgetFields(saved, mapping);
        // cpd_synonyms cannot be a group field, so the class group is dropped and no group column
        // is left.
        assertEquals(Collections.emptyList(), saved.getGroupColumns());
        List<String> ids = fieldIds(saved.getValueColumns());
        assertEquals(-1, ids.indexOf("cpd_mw"));
        // The column moved from cpd_mw to cpd_mw2 keeps its AVG aggregate.
        assertEquals("AVG", saved.getValueColumns().get(ids.indexOf("cpd_mw2")).getAggregateFunction());
        w = restore(saved);
        assertEquals(Arrays.asList("Groups", "Name", "Mol weight 2"), headers());
        // Without groups every row is a leaf; Aspirin comes first and its new field has no value
        // yet.
        assertEquals("- | Aspirin | null *", rows().get(0));
    }

    @Test
    public void aFieldAddedToTheEntityLeavesEachColumnShowingItsField() throws Exception {
        List<String> shown = rows();
        // Adding a field must not shift which field a column shows or change the rows.
        onEdt(() -> f.sample.compounds.addField("cpd_mw2", "Mol weight 2", FieldType.FLOAT, false));
        settle();
        assertEquals(Arrays.asList("Groups", "Name", "Mol weight"), headers());
        assertEquals(shown, rows());
    }

    @Test
    public void aFieldAddedToTheEntityKeepsTheGroupOrder() throws Exception {
        // Two group fields, so adding a field must also keep their nesting order.
        w = create(new String[]{"cpd_class", "cpd_hbd"}, "cpd_name");
        List<String> shown = rows();
        onEdt(() -> f.sample.compounds.addField("cpd_mw2", "Mol weight 2", FieldType.FLOAT, false));
        settle();
        assertEquals(shown, rows());
    }

    private static List<String> fieldIds(List<TreeTableColumn> columns) {
        List<String> ids = new ArrayList<>();
        for (TreeTableColumn c : columns) {
            // Each saved column's field id, in saved order.
            ids.add(c.getField().getFieldId());
        }
        return ids;
    }

    private List<String> headers() throws Exception {
        return onEdt(() -> {
            List<String> headers = new ArrayList<>();
            BrowseOutline o = w.getBrowseOutline();
            for (int c = 0; c < o.getColumnCount(); c++) {
                // Header values in column model order, the tree column's "Groups" included.
                headers.add(String.valueOf(o.getColumnModel().getColumn(c).getHeaderValue()));
            }
            return headers;
        });
    }
}
