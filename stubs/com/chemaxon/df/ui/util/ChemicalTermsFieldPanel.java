/* Stand-in for the host application's data framework UI library (not available): written from this project's callers. */
package com.chemaxon.df.ui.util;

import com.im.df.api.capabilities.StructureEntityCapability;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;

/** A panel to edit a Chemical Terms expression. */
public class ChemicalTermsFieldPanel extends JPanel {

    private final JTextField expressionField = new JTextField(40);

    public ChemicalTermsFieldPanel(String expression) {
        super(new BorderLayout(5, 5));
        add(new JLabel("Chemical Terms expression:"), BorderLayout.NORTH);
        add(expressionField, BorderLayout.CENTER);
        expressionField.setText(expression == null ? "" : expression);
    }

    public String getExpression() {
        return expressionField.getText();
    }

    /**
     * Shows a modal editor for the expression.
     * @return the edited expression, or null when cancelled
     */
    public static String showChemTermsEditorPopup(String expression, Object tableType, StructureEntityCapability entity) {
        ChemicalTermsFieldPanel panel = new ChemicalTermsFieldPanel(expression);
        DialogDescriptor dd = new DialogDescriptor(panel, "Chemical Terms");
        if (DialogDisplayer.getDefault().notify(dd) == DialogDescriptor.OK_OPTION) {
            return panel.getExpression();
        }
        return null;
    }
}
