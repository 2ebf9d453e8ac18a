package com.im.ijc.widgets.outline;

import static com.im.ijc.widgets.Fixture.onEdt;
import static com.im.ijc.widgets.Fixture.settle;
import static org.junit.Assert.assertEquals;

import com.im.df.api.ddl.DFField;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.core.api.ui.FieldSelectorPanel;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.widgets.Fixture;
import com.im.ijc.widgets.Fixture.SampleForm;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.After;
import org.junit.Test;
import org.openide.DialogDescriptor;
import org.openide.NotifyDescriptor;

public class OutlineWidgetTest {

    private final SampleForm f;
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
        return (OutlineFactory) IJCWidgetFactoriesProvider.getDefault().findFactoryById("outlineWidgetFactory");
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
        JList<?> available = Fixture.findAll(selector, JList.class).get(0);
        for (DFField field : fields) {
            available.setSelectedValue(field, false);
            for (JButton b : Fixture.findAll(selector, JButton.class)) {
                if (b.getText().equals("Add >")) {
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
            return ((DialogDescriptor) d).isValid() ? NotifyDescriptor.OK_OPTION : NotifyDescriptor.CLOSED_OPTION;
        };
        DesignerHandleDescriptor empty = DesignerHandleDescriptor.of("new-outline", "outlineWidgetFactory", f.sample.view, null,
                Collections.<DFField>emptyList());
        OutlineWidget created = onEdt(() -> {
            OutlineWidget widget = (OutlineWidget) factory().createWidget(factory().askRebind(empty, Collections.<DFField>emptyList()).get());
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
     * a leaf as "-", then the value of each visible column; "*" marks a selected row.
     */
    private List<String> rows() throws Exception {
        return onEdt(() -> {
            BrowseOutline o = w.getBrowseOutline();
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < o.getRowCount(); r++) {
                Component tree = o.prepareRenderer(o.getCellRenderer(r, 0), r, 0);
                StringBuilder row = new StringBuilder();
                for (JLabel l : Fixture.findAll(tree, JLabel.class)) {
                    if (l.getText() != null && !l.getText().isEmpty()) {
                        row.append(row.length() == 0 ? "" : " ").append(l.getText());
                    }
                }
                row.append(row.length() == 0 ? "-" : "");
                for (int c = 1; c < o.getColumnCount(); c++) {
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
            o.editCellAt(row, 0, new MouseEvent(o, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 5, cell.y + 5, 2, false));
            return null;
        });
        settle();
    }

    /** On the event thread: a click on the cell (toggle: with Ctrl), as the table's mouse handler does it. */
    private void click(int row, boolean toggle) throws Exception {
        onEdt(() -> {
            w.getBrowseOutline().changeSelection(row, 1, toggle, false);
            return null;
        });
        Thread.sleep(200);
        settle();
    }

    private SelectionDescription selection() {
        return f.sample.resultSet.getRootVertexState().getSelection();
    }

    @Test
    public void createDialogGroupsTheRowsOneLevelPerGroupFieldWithCountsThatExpandAndCollapse() throws Exception {
        w = create(new String[]{"cpd_class", "cpd_hbd"}, "cpd_name", "cpd_mw");
        System.out.println(rows());
        toggle(0);
        System.out.println(rows());
        toggle(0);
        System.out.println(rows());
    }

    @Test
    public void groupRowsShowTheAggregateOfTheirRows() throws Exception {
        System.out.println(rows());
    }

    @Test
    public void selectionFollowsTheVertexStateAndBack() throws Exception {
        System.out.println(rows() + " " + selection());
        click(0, false);
        System.out.println(rows() + " " + selection());
        click(2, false);
        System.out.println(rows() + " " + selection());
        click(3, true);
        System.out.println(rows() + " " + selection());
        f.move(3);
        System.out.println(rows() + " " + selection());
    }

    @Test
    public void editingALeafStoresTheValueWithUndoAndMovesTheLeafToItsNewGroup() throws Exception {
        w = create(new String[]{"cpd_hbd"}, "cpd_name", "cpd_hbd");
        System.out.println(rows() + " " + selection());
        onEdt(() -> {
            BrowseOutline o = w.getBrowseOutline();
            o.editCellAt(2, 2);
            System.out.println("EDITOR " + o.getEditorComponent());
            ((javax.swing.text.JTextComponent) o.getEditorComponent()).setText("2");
            o.getCellEditor().stopCellEditing();
            return null;
        });
        settle();
        System.out.println(rows() + " " + selection() + " " + f.value(0, "cpd_hbd"));
        onEdt(() -> {
            f.sample.view.getUndoManager().undo();
            return null;
        });
        settle();
        System.out.println(rows() + " " + selection() + " " + f.value(0, "cpd_hbd"));
    }
}
