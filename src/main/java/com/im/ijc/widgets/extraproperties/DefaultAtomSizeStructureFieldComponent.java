/*
 * Editor panel for a structure field's default atom size, holding a label and a text field. On
 * every document change the text is parsed with the property's parseDouble, and the result is
 * pushed to the customizer at once. The customizer therefore always holds the parse of the current
 * text, including a null or NaN result, and validation is left to the customizer.
 */
package com.im.ijc.widgets.extraproperties;

import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.friend.extraproperties.AbstractFieldPropertyCustomizer;

import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;

import org.openide.util.NbBundle;

class DefaultAtomSizeStructureFieldComponent extends JPanel {

    private static final Logger LOG = Logger.getLogger(DefaultAtomSizeStructureFieldComponent.class.getName());
    private final AbstractFieldPropertyCustomizer<Double> customizer;
    private JLabel atomSizeLabel;
    private JTextField atomSizeTextField;

    /**
     * initComponents must run first because the text field is created there.
     */
    DefaultAtomSizeStructureFieldComponent(AbstractFieldPropertyCustomizer<Double> cust, Double value) {
        initComponents();
        this.customizer = cust;
        // The initial text is set before the listener is attached, so showing the starting value
        // does not call setValue.
        atomSizeTextField.setText(value == null ? "" : value.toString());
        atomSizeTextField.getDocument().addDocumentListener(new DocumentAdapter() {
            public void change(DocumentEvent e) {
                String atomSize = atomSizeTextField.getText();
                // Blank text stores null, which clears the property. Unparsable text yields NaN,
                // which is stored and then rejected by the customizer's isValueValid because NaN > 0
                // is false.
                Double value = DefaultAtomSizeStructureFieldProperty.parseDouble(atomSize);
                customizer.setValue(value);
            }
        });
    }

    private void initComponents() {
        atomSizeLabel = new JLabel();
        atomSizeTextField = new JTextField();
        // The label reuses the property's display-name bundle key, so the editor and the property
        // list show the same caption.
        atomSizeLabel.setText(NbBundle.getMessage(
                DefaultAtomSizeStructureFieldComponent.class,
                "DefaultAtomSizeStructureFieldProperty.displayName"));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The text field's minimum and maximum are both its preferred size, with a preferred width
        // of 144, so it keeps a fixed width while the trailing gap absorbs spare space.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(atomSizeLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(atomSizeTextField, GroupLayout.PREFERRED_SIZE, 144, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        // The label and the field share a baseline, and the trailing gap takes any extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(atomSizeLabel)
                .addComponent(atomSizeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    }
}
