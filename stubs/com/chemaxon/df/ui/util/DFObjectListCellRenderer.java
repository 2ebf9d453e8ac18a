/* Stand-in for the host application's data framework UI library (not available): written from this project's callers. */
package com.chemaxon.df.ui.util;

import com.im.df.api.ddl.DFItem;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** Shows data framework items by name, and null as the given "none" text. */
public class DFObjectListCellRenderer extends DefaultListCellRenderer {

    private final String noneText;

    public DFObjectListCellRenderer(String noneText) {
        this.noneText = noneText;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, getText(value), index, isSelected, cellHasFocus);
    }

    protected String getText(Object value) {
        if (value == null) {
            return noneText;
        }
        return value instanceof DFItem ? ((DFItem) value).getName() : value.toString();
    }
}
