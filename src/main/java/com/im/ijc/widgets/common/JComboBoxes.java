/*
 * Helpers that rebuild a combo box model from a list of DF items, optionally led by a null entry,
 * and install list cell renderers that are all given the same localized "none" label.
 */
package com.im.ijc.widgets.common;

import com.chemaxon.df.ui.util.DFObjectListCellRenderer;
import com.chemaxon.df.ui.util.FieldFullNameRenderer;
import com.im.df.api.ddl.DFItem;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.openide.util.NbBundle;

/**
 * Static utility methods pertaining to {@link javax.swing.JComboBox} objects.
 */
public final class JComboBoxes {
    public static final String NONE_STRING = NbBundle.getMessage(JComboBoxes.class, "CommonWidgetsUtils.DFObjectRenderer.None");

    private JComboBoxes() {
    }

    /**
     * A new model replaces the current one, so earlier items are dropped; with withNull the null
     * entry comes first, e.g. items [a, b] give the model [null, a, b].
     */
    public static void setItems(JComboBox comboBox, List<? extends DFItem> items, boolean withNull) {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        if (withNull) {
            model.addElement(null);
        }
        for (DFItem field : items) {
            model.addElement(field);
        }
        comboBox.setModel(model);
    }

    public static void setItems(JComboBox comboBox, List<? extends DFItem> items) {
        setItems(comboBox, items, false);
    }

    /**
     * Each combo gets its own renderer instance, so no renderer is shared between combos.
     */
    public static void setDFObjectRenderer(JComboBox... combos) {
        for (JComboBox combo : combos) {
            combo.setRenderer(new DFObjectListCellRenderer(NONE_STRING));
        }
    }

    public static void setFullNameRenderer(JComboBox... combos) {
        for (JComboBox combo : combos) {
            combo.setRenderer(new FieldFullNameRenderer(null, NONE_STRING));
        }
    }
}
