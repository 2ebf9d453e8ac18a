/*
 * Shows a warning label with a do-not-show-again checkbox. getInstance returns one shared panel
 * while the stored flag is false and null once it is true, so a caller shows the panel only when
 * it gets a non-null value. Each change of the checkbox writes its state straight to module
 * preferences.
 */
package com.im.ijc.widgets.table;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.prefs.Preferences;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 *   Jednoducha message, ze okrem tohoto sa nebude zobrazovat.
 *   Ked sa oznaci nejaky checkbox, tak sa daj do preferencies.
 */
final class MultipleAnnotationDialog extends JPanel {

    /**
     * Preference key; a true value means the panel is no longer offered.
     */
    private static final String DO_NOT_SHOW = "DO_NOT_SHOW_MULTIPLE_ANNOTATION_DIALOG"; // NOI18N

    private static final Preferences PREFERENCES = NbPreferences.forModule(MultipleAnnotationDialog.class);
    private static MultipleAnnotationDialog instance = null;

    /**
     * Synchronized so concurrent callers share one panel. Example: with nothing stored, the
     * default false means the panel is created and returned; after the box is ticked, later calls
     * drop the instance and return null.
     */
    static synchronized MultipleAnnotationDialog getInstance() {
        boolean showDialog = !PREFERENCES.getBoolean(DO_NOT_SHOW, false);

        if (showDialog) {
            if (instance == null) { instance = new MultipleAnnotationDialog(); }
        } else {
            instance = null;
        }

        return instance;
    }

    private JCheckBox doNotShowCB;
    private JLabel warningL;

    private MultipleAnnotationDialog() {
        initComponents();
    }


    private void initComponents() {
        warningL = new JLabel();
        doNotShowCB = new JCheckBox();

        // Mnemonics reads a mnemonic marker in the bundle text and sets the key accordingly.
        Mnemonics.setLocalizedText(warningL, NbBundle.getMessage(MultipleAnnotationDialog.class, "LBL_multipleAnnotation")); // NOI18N
        Mnemonics.setLocalizedText(doNotShowCB, NbBundle.getMessage(MultipleAnnotationDialog.class, "CB_doNotShow")); // NOI18N
        doNotShowCB.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) { doNotShowCBItemStateChanged(evt); }
        });

        GroupLayout layout = new GroupLayout(this);

        setLayout(layout);

        // The label sits above the checkbox with an 18-pixel gap, both left-aligned, and the
        // trailing container gaps take up any extra space.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(warningL)
                    .addComponent(doNotShowCB))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(warningL)
                .addGap(18, 18, 18)
                .addComponent(doNotShowCB)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private void doNotShowCBItemStateChanged(ItemEvent evt) {
        // The checkbox state is written as is, so unticking it before closing stores false again.
        PREFERENCES.putBoolean(DO_NOT_SHOW, doNotShowCB.isSelected());
    }
}
