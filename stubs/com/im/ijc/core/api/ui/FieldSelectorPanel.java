/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.ui;

import com.google.common.base.Predicate;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Two lists: the available fields and the chosen ones, with buttons to move fields between them
 * and to order the chosen fields. Every change of the chosen fields fires
 * {@link #PROP_SELECTION}.
 */
public class FieldSelectorPanel extends JPanel {

    public static final String PROP_SELECTION = "FieldSelectorPanel.selection";

    private final DefaultListModel<DFField> available = new DefaultListModel<>();
    private final DefaultListModel<DFField> chosen = new DefaultListModel<>();
    private final JList<DFField> availableList = new JList<>(available);
    private final JList<DFField> chosenList = new JList<>(chosen);
    private final List<JButton> enabledWhenChosen = new ArrayList<>();
    private boolean ignoreStructure;

    public FieldSelectorPanel() {
        super(new BorderLayout(5, 5));
        DefaultListCellRenderer names = new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                DFField f = (DFField) value;
                String text = f == null ? "" : f.getEntity().getName() + "." + f.getName();
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        };
        availableList.setCellRenderer(names);
        chosenList.setCellRenderer(names);
        JPanel buttons = new JPanel(new GridLayout(0, 1, 2, 2));
        buttons.add(button("Add >", () -> move(availableList, available, chosen)));
        buttons.add(button("< Remove", () -> move(chosenList, chosen, available)));
        buttons.add(button("Up", () -> shift(-1)));
        buttons.add(button("Down", () -> shift(1)));
        JPanel center = new JPanel(new GridLayout(1, 2, 5, 5));
        JScrollPane left = new JScrollPane(availableList);
        left.setBorder(BorderFactory.createTitledBorder("Available fields"));
        JScrollPane right = new JScrollPane(chosenList);
        right.setBorder(BorderFactory.createTitledBorder("Chosen fields"));
        center.add(left);
        center.add(right);
        add(center, BorderLayout.CENTER);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);
    }

    private static JButton button(String text, Runnable r) {
        JButton b = new JButton(text);
        b.addActionListener(e -> r.run());
        return b;
    }

    /** Leaves structure fields out of the available ones (set before {@code setData}). */
    public void setIgnoreStructure(boolean ignore) {
        this.ignoreStructure = ignore;
    }

    /** Offers the available fields that are not chosen; the chosen ones keep their order. */
    public void setData(DFField[] availableFields, DFField[] chosenFields) {
        List<DFField> old = getChosenFields();
        available.clear();
        chosen.clear();
        List<DFField> chosenAsList = Arrays.asList(chosenFields);
        for (DFField f : chosenFields) {
            chosen.addElement(f);
        }
        for (DFField f : availableFields) {
            if (!chosenAsList.contains(f) && !(ignoreStructure && DFFields.isStructure(f))) {
                available.addElement(f);
            }
        }
        changed(old);
    }

    /**
     * Offers the fields of the vertex and of the vertices below it reached over the edges the
     * filter accepts.
     */
    public void setData(DFDataTree.Vertex vertex, DFField[] chosenFields, Predicate<DFDataTree.Edge> edgeFilter) {
        List<DFField> fields = new ArrayList<>();
        collect(vertex, edgeFilter, fields);
        setData(fields.toArray(new DFField[0]), chosenFields);
    }

    private static void collect(DFDataTree.Vertex vertex, Predicate<DFDataTree.Edge> edgeFilter, List<DFField> fields) {
        fields.addAll(vertex.getEntity().getFields().getItems());
        for (DFDataTree.Edge e : vertex.getEdges()) {
            if (edgeFilter.apply(e)) {
                collect(e.getDestination(), edgeFilter, fields);
            }
        }
    }

    /** The chosen fields in their order. */
    public List<DFField> getChosenFields() {
        return Collections.list(chosen.elements());
    }

    /** Keeps the button disabled while no field is chosen. */
    public void disableForEmptySelection(JButton button) {
        enabledWhenChosen.add(button);
        button.setEnabled(!chosen.isEmpty());
    }

    private void move(JList<DFField> fromList, DefaultListModel<DFField> from, DefaultListModel<DFField> to) {
        List<DFField> old = getChosenFields();
        for (DFField f : fromList.getSelectedValuesList()) {
            from.removeElement(f);
            to.addElement(f);
        }
        changed(old);
    }

    private void shift(int delta) {
        int i = chosenList.getSelectedIndex();
        int j = i + delta;
        if (i < 0 || j < 0 || j >= chosen.size()) {
            return;
        }
        List<DFField> old = getChosenFields();
        DFField f = chosen.remove(i);
        chosen.add(j, f);
        chosenList.setSelectedIndex(j);
        changed(old);
    }

    private void changed(List<DFField> old) {
        for (JButton b : enabledWhenChosen) {
            b.setEnabled(!chosen.isEmpty());
        }
        firePropertyChange(PROP_SELECTION, old, getChosenFields());
    }
}
