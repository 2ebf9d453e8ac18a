/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/** Edits a list of text items: add, edit and remove. Shown by callers inside a dialog. */
public class ListEditor extends JPanel {

    private final DefaultListModel<Object> model = new DefaultListModel<>();
    private final JList<Object> list = new JList<>(model);

    public ListEditor() {
        super(new BorderLayout(5, 5));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JButton add = new JButton("Add...");
        JButton edit = new JButton("Edit...");
        JButton remove = new JButton("Remove");
        add.addActionListener(e -> {
            String s = JOptionPane.showInputDialog(this, "New item:");
            if (s != null) {
                model.addElement(s);
            }
        });
        edit.addActionListener(e -> {
            int i = list.getSelectedIndex();
            if (i >= 0) {
                String s = JOptionPane.showInputDialog(this, "Item:", model.get(i));
                if (s != null) {
                    model.set(i, s);
                }
            }
        });
        remove.addActionListener(e -> {
            int i = list.getSelectedIndex();
            if (i >= 0) {
                model.remove(i);
            }
        });
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 5));
        buttons.add(add);
        buttons.add(edit);
        buttons.add(remove);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(east, BorderLayout.EAST);
    }

    /** Replaces the items; null clears them. */
    public void setItems(Object[] items) {
        model.clear();
        if (items != null) {
            for (Object o : items) {
                model.addElement(o);
            }
        }
    }

    public Object[] getItemsAsArray() {
        return model.toArray();
    }
}
