/*
 * Tests that table settings travel both ways between the widget, its settings object and the saved
 * form. One test opens the widget's properties dialog through the properties action and edits
 * column order and table and column properties there. It then checks the live table, that a
 * settings property change fired, and the values in getWidgetSettings. The other test changes the
 * table directly and saves and reloads the form. It remaps one field in the saved model and
 * rebuilds a widget from it with FormExample.createWidget. The columns, widths, header rows and
 * data must come back.
 */
package com.im.ijc.widgets.table;

import static com.im.ijc.widgets.Fixture.onEdt;
import static com.im.ijc.widgets.Fixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.chemaxon.ijc.form.api.TableColumn;
import com.chemaxon.ijc.form.api.TableWidget;
import com.chemaxon.ijc.form.api.View;
import com.im.ijc.core.api.actions.IJCWidgetPropertiesAction;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.example.FormExample;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.table.settings.WBTableColumnSettings;
import com.im.ijc.widgets.table.settings.WBTableSettings;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JList;

import org.junit.After;
import org.junit.Test;
import org.openide.explorer.ExplorerManager;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

public class WBTableSettingsTest {

    private final TableForm t;

    public WBTableSettingsTest() throws Exception {
        t = new TableForm();
    }

    @After
    public void close() throws Exception {
        t.f.close();
    }

    /**
     * Matches children by field id, assuming every child is a FieldSettingsNode. It throws an
     * AssertionError when no column node has that id.
     */
    private static Node column(Node table, String fieldId) {
        for (Node n : table.getChildren().getNodes()) {
            if (((FieldSettingsNode) n).getField().getId().equals(fieldId)) {
                return n;
            }
        }
        throw new AssertionError("no column node " + fieldId);
    }

    /**
     * Ids in view order, read from the column model on the event thread.
     */
    private List<String> columnFields() throws Exception {
        return onEdt(() -> {
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < t.table().getColumnCount(); i++) {
                ids.add(((WBTableColumn) t.table().getColumnModel().getColumn(i)).getField().getId());
            }
            return ids;
        });
    }

    @Test
    public void theSettingsDialogChangesShowOnTheTableAndStayInTheSettings() throws Exception {
        t.bindTo("cpd_name", "cpd_hbd", "cpd_mw", "cpd_image");
        AtomicInteger stored = new AtomicInteger();
        // Counts only property changes named PROP_SETTINGS; at least one proves the settings were
        // stored.
        t.w.addPropertyChangeListener(e -> stored.addAndGet(IJCWidget.DesignerHandle.PROP_SETTINGS.equals(e.getPropertyName()) ? 1 : 0));
        Font font = new Font(Font.SERIF, Font.BOLD, 15);
        Fixture.Dialogs.answer = d -> {
            try {
                Component panel = (Component) d.getMessage();
                ExplorerManager manager = ((ExplorerManager.Provider) panel).getExplorerManager();
                // column order: in the field chooser, Mol weight goes first
                Fixture.button(panel, "Fields...").doClick();
                // The second list is the chosen fields. Index 2 is cpd_mw, and two Up clicks move
                // it from 2 to 1 to 0, giving mw, name, hbd, image.
                JList<?> chosen = Fixture.findAll(panel, JList.class).get(1);
                chosen.setSelectedIndex(2);
                Fixture.button(panel, "Up").doClick();
                Fixture.button(panel, "Up").doClick();
                Fixture.button(panel, "Fields...").doClick();
                Node table = manager.getRootContext();
                Fixture.setProperty(table, "rowHeight", 40);
                Fixture.setProperty(table, "fixedColumnCount", 1);
                Fixture.setProperty(table, "headerFont", font);
                Fixture.setProperty(table, "hideEmptyColumns", true);
                Fixture.setProperty(column(table, "cpd_name"), "preferredWidth", 150);
                Fixture.button(panel, "Close").doClick();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return null;
        };
        // The widget cookie in the node's lookup is how the properties action finds this widget.
        Node node = new AbstractNode(Children.LEAF, Lookups.singleton((IJCWidgetCookie) () -> t.w));
        onEdt(() -> {
            SystemAction.get(IJCWidgetPropertiesAction.class).createContextAwareInstance(Lookups.singleton(node))
                    .actionPerformed(new ActionEvent(t.w, ActionEvent.ACTION_PERFORMED, "properties"));
            return null;
        });
        settle();

        WBTable table = t.table();
        assertEquals(Arrays.asList("cpd_mw", "cpd_name", "cpd_hbd", "cpd_image"), columnFields());
        assertEquals(40, (int) onEdt(table::getRowHeight));
        WBTableColumn mw = (WBTableColumn) table.getColumnModel().getColumn(0);
        WBTableColumn name = (WBTableColumn) table.getColumnModel().getColumn(1);
        WBTableColumn image = (WBTableColumn) table.getColumnModel().getColumn(3);
        assertTrue("the first column is frozen", mw.isFixed());
        // With one fixed column, the fixed-columns table is exactly as wide as the frozen first
        // column.
        assertEquals(mw.getRealWidth(), (int) onEdt(() -> t.w.getFixedColumnsTable().getTable().getPreferredSize().width));
        assertEquals(font, name.getHeaderFont());
        assertEquals(150, name.getWidth());
        // hideEmptyColumns shrinks the image column, which holds no data here, to width 0.
        assertEquals("the empty column is hidden", 0, image.getWidth());

        assertTrue("settings stored", stored.get() > 0);
        WBTableSettings settings = onEdt(t.w::getWidgetSettings);
        assertEquals(40, settings.getRowHeight());
        assertEquals(1, settings.getFixedColumnCount());
        assertEquals(font, settings.getHeaderFont());
        assertTrue(settings.isHideEmptyColumns());
        List<String> ids = new ArrayList<>();
        for (WBTableColumnSettings c : settings.getColumns()) {
            ids.add(c.getField().getFieldId());
        }
        assertEquals(Arrays.asList("cpd_mw", "cpd_name", "cpd_hbd", "cpd_image"), ids);
        // Index 1 is cpd_name after the reorder, which got width 150.
        assertEquals(150, settings.getColumns().get(1).getColumnWidth());
    }

    @Test
    public void aSavedTableComesBackThroughRestoreWidgetWithItsColumnsRemapped() throws Exception {
        t.bindTo("cpd_name", "cpd_hbd", "cpd_mw");
        WBTable table = t.table();
        onEdt(() -> {
            // Moving column 2 to 0 turns name, hbd, mw into mw, name, hbd, so column 1 is name,
            // which gets width 150.
            table.moveColumn(2, 0);
            table.getColumnModel().getColumn(1).setPreferredWidth(150);
            table.setMaxHeaderRows(3);
            return null;
        });
        settle();
        // Save and load round-trip the form, so the model checked below is the reloaded one.
        View saved = View.load(onEdt(() -> FormExample.saveForm(t.f.form)).save());
        TableWidget model = null;
        for (com.chemaxon.ijc.form.api.AbstractWidget w : saved.getWidgets()) {
            // An exact class match skips subclasses of TableWidget. If several match, the last one
            // wins.
            if (w.getClass() == TableWidget.class) {
                model = (TableWidget) w;
            }
        }
        // Maps cpd_hbd to cpd_notes. The third column keeps its place and changes field: mw, name,
        // notes.
        TableForm.factory().updateWidgetFields(model, Collections.singletonMap(t.f.sample.field("cpd_hbd"), t.f.sample.field("cpd_notes")));
        List<String> ids = new ArrayList<>();
        for (TableColumn c : model.getColumns()) {
            ids.add(c.getField().getFieldId());
        }
        assertEquals(Arrays.asList("cpd_mw", "cpd_name", "cpd_notes"), ids);

        // Settings are built from the remapped model, and the factory below receives them through
        // the lambda.
        WBTableSettings settings = new WBTableSettings(model, t.f.sample.schema, t.f.form.getClassifier());
        WBTableWidget restored = onEdt(() -> {
            WBTableWidget w = (WBTableWidget) FormExample.createWidget(t.f.sample, "tableWidgetFactory", s -> settings,
                    ids.toArray(new String[0]));
            // Bounds below the original widget keep the two tables apart on the form.
            w.getFormData().setBounds(new Rectangle(10, 700, 500, 250));
            t.f.form.addWidget(w);
            return w;
        });
        settle();
        WBTable back = restored.getTable();
        assertEquals(Arrays.asList("cpd_mw", "cpd_name", "cpd_notes"), onEdt(() -> {
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < back.getColumnCount(); i++) {
                shown.add(((WBTableColumn) back.getColumnModel().getColumn(i)).getField().getId());
            }
            return shown;
        }));
        assertEquals(150, (int) onEdt(() -> back.getColumnModel().getColumn(1).getWidth()));
        assertEquals(3, back.getMaxHeaderRows());
        // rows load as they are asked for
        Fixture.waitUntil(() -> onEdt(() -> back.getValueAt(1, 2)) != null);
        assertEquals("Aspirin", onEdt(() -> back.getValueAt(0, 1)));
        assertEquals("Central nervous system stimulant.", onEdt(() -> back.getValueAt(1, 2)));
    }
}
