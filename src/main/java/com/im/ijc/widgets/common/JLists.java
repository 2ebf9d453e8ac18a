/*
 * Helpers that fill, extend and prune list models. remove and removeSelected require the list to
 * already hold a DefaultListModel, such as the one setItems installs.
 */
package com.im.ijc.widgets.common;

import com.im.df.api.ddl.DFItem;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * Static utility methods pertaining to {@link javax.swing.JList} objects.
 */
public final class JLists {

    private JLists() {
    }

    public static void setItems(JList list, List<? extends DFItem> items) {
        DefaultListModel model = new DefaultListModel();
        for (DFItem field : items) {
            model.addElement(field);
        }
        list.setModel(model);
    }

    public static void addAll(DefaultListModel model, List<?> elements) {
        for (Object element : elements) {
            model.addElement(element);
        }
    }

    /**
     * Selected objects are removed by equality. Each removeElement drops only the first equal
     * element, so later duplicates stay.
     */
    public static void removeSelected(JList list) {
        remove(list, list.getSelectedValues());
    }

    public static void remove(JList list, Object... elements) {
        // Throws ClassCastException if the list uses any other model type.
        DefaultListModel model = (DefaultListModel) list.getModel();
        for (Object element : elements) {
            model.removeElement(element);
        }
    }
}
