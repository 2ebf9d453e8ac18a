/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.ui;

import com.im.df.api.capabilities.DFFieldPickListCapability;
import com.im.df.api.ddl.DFField;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;

/** A dialog that offers the values of a field's pick list. */
public final class PickListSelector {

    /** Returned by {@link #openSelector} when the user cancels. */
    public static final Object CANCELLED = new Object();

    private static final String EMPTY = " ";

    private PickListSelector() {
    }

    /**
     * Lets the user pick one of the field's pick-list values in a modal dialog, starting at the
     * current value.
     * @param allowEmpty whether an empty choice (giving null) is offered too
     * @return the chosen value, null for the empty choice, or {@link #CANCELLED}
     */
    public static Object openSelector(DFField field, Object current, boolean allowEmpty) {
        DefaultListModel<Object> model = new DefaultListModel<>();
        if (allowEmpty) {
            model.addElement(EMPTY);
        }
        DFFieldPickListCapability pickList = DFFieldPickListCapability.getPickListIfUsed(field);
        if (pickList != null) {
            for (String v : pickList.getValues()) {
                model.addElement(v);
            }
        }
        JList<Object> list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setSelectedValue(current == null && allowEmpty ? EMPTY : current, true);
        DialogDescriptor dd = new DialogDescriptor(new JScrollPane(list), field.getName());
        Object result = DialogDisplayer.getDefault().notify(dd);
        if (result != DialogDescriptor.OK_OPTION || list.getSelectedValue() == null) {
            return CANCELLED;
        }
        Object value = list.getSelectedValue();
        return value == EMPTY ? null : value;
    }
}
