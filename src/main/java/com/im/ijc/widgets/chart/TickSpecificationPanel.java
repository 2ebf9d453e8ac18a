/*
 * Swing form panel for chart axis options. For each of the x and y axes it holds a tick unit, a
 * start and end value, and check boxes for inverted and logarithmic scale. Callers load values
 * through the setters and read them back as Double or boolean values through the getters. They
 * call checkForm to get the first localized error message, or null. The six numeric text fields go
 * through inherited auto-text helpers both when they are filled and when they are checked. The two
 * switch methods hide controls for histogram and box-plot charts.
 */
package com.im.ijc.widgets.chart;

import com.im.commons.ui.UIUtilities;
import com.im.ijc.widgets.common.IJCJPanel;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.openide.util.NbBundle;

public class TickSpecificationPanel extends IJCJPanel {

    /**
     * Creates new form TickSpecificationPanel
     */
    public TickSpecificationPanel() {
        // initComponents must run first, because it creates the fields that the next call
        // receives; before it runs they are all null.
        initComponents();
        // The six numeric text fields, the same ones returned by getFieldsForValidation and tested
        // in checkForm, get the inherited auto-text focus behaviour; the check boxes do not.
        provideAutoTextFocusCapability(xTickFld, xAxisStartFld, xAxisEndFld,
                yTickFld, yAxisStartFld, yAxisEndFld);
    }

    public void switchToHistogramMode() {
        // Hides the whole x-axis group (tick field, range fields and both x check boxes) and the
        // y-axis inverted and log-scale boxes, leaving only the y tick unit and y range fields
        // visible. Nothing in this class shows them again.
        UIUtilities.setVisible(false,
                new JComponent[]{xAxisPanel, yAxisInvertedChck, yAxisLogScaleChck, yAxisInvertedChck});
    }

    public void switchToBoxPlotMode() {
        // Box plots hide exactly the same controls as histograms, so any change to
        // switchToHistogramMode changes this mode too.
        switchToHistogramMode();
    }
 
    public Double getXTickUnit() {
        // All six numeric getters parse their field through UIUtilities.getDoubleOrNull, so they
        // share its handling of empty or unparsable text.
        return UIUtilities.getDoubleOrNull(xTickFld);
    }

    public Double getYTickUnit() {
        return UIUtilities.getDoubleOrNull(yTickFld);
    }

    public Double getXAxisStartFld() {
        // Despite the Fld suffix this returns the parsed number, not the text field; its setter
        // counterpart is setXAxisStart.
        return UIUtilities.getDoubleOrNull(xAxisStartFld);
    }

    public Double getXAxisEndFld() {
        return UIUtilities.getDoubleOrNull(xAxisEndFld);
    }

    public Double getYAxisStartFld() {
        return UIUtilities.getDoubleOrNull(yAxisStartFld);
    }

    public Double getYAxisEndFld() {
        return UIUtilities.getDoubleOrNull(yAxisEndFld);
    }

    public boolean isXAxisInverted() {
        // The four boolean getters read the check-box selection directly, so a box hidden by a
        // switch method still reports whatever was last set.
        return xAxisInvertedChck.isSelected();
    }

    public boolean isYAxisInverted() {
        return yAxisInvertedChck.isSelected();
    }

    public boolean isXAxisLogScale() {
        return xAxisLogScaleChck.isSelected();
    }

    public boolean isYAxisLogScale() {
        return yAxisLogScaleChck.isSelected();
    }

    public void setXTickUnit(Double tickUnit) {
        // All six Double setters pass the value to the inherited setAutoTextChecked instead of
        // writing the text directly, in line with the auto-text handling set up in the constructor
        // and tested in checkForm.
        setAutoTextChecked(xTickFld, tickUnit);
    }

    public void setYTickUnit(Double yTickUnit) {
        setAutoTextChecked(yTickFld, yTickUnit);
    }

    public void setXAxisStart(Double xAxisStart) {
        setAutoTextChecked(xAxisStartFld, xAxisStart);
    }

    public void setXAxisEnd(Double xAxisEnd) {
        setAutoTextChecked(xAxisEndFld, xAxisEnd);
    }

    public void setYAxisStart(Double yAxisStart) {
        setAutoTextChecked(yAxisStartFld, yAxisStart);
    }

    public void setYAxisEnd(Double yAxisEnd) {
        setAutoTextChecked(yAxisEndFld, yAxisEnd);
    }

    public void setXAxisInverted(boolean xAxisInverted) {
        // The boolean setters only change the check-box selection; checkForm never looks at these
        // boxes.
        this.xAxisInvertedChck.setSelected(xAxisInverted);
    }

    public void setYAxisInverted(boolean yAxisInverted) {
        this.yAxisInvertedChck.setSelected(yAxisInverted);
    }

    public void setXAxisLogScale(boolean xAxisLogScale) {
        this.xAxisLogScaleChck.setSelected(xAxisLogScale);
    }

    public void setYAxisLogScale(boolean yAxisLogScale) {
        this.yAxisLogScaleChck.setSelected(yAxisLogScale);
    }

    public JTextField[] getFieldsForValidation() {
        // Builds a new array on each call, ordered x tick, y tick, x start, x end, y start, y end.
        // This differs from the constructor's order, so code that indexes into the result must
        // follow this one.
        return new JTextField[]{xTickFld, yTickFld, xAxisStartFld, xAxisEndFld, yAxisStartFld, yAxisEndFld};
    }

    public String checkForm() {
        // Tick fields are checked before ranges and x before y, and the method returns at the
        // first failure, so at most one message comes back. For example, a bad y tick plus a bad x
        // range yields only the y-tick message. Fields hidden by switchToHistogramMode are still
        // checked.
        if (!isAutoTextOrValidNumber(xTickFld)) {
            return getMessage("TickSpecificationPanel.xTick.check");
        }
        if (!isAutoTextOrValidNumber(yTickFld)) {
            return getMessage("TickSpecificationPanel.yTick.check");
        }
        // Start and end are passed together so the inherited check can judge the pair as a range,
        // unlike the tick checks, which look at one field each.
        if (!checkRangeIsEmptyOrValid(xAxisStartFld, xAxisEndFld)) {
            return getMessage("TickSpecificationPanel.xRange.invalid");
        }
        if (!checkRangeIsEmptyOrValid(yAxisStartFld, yAxisEndFld)) {
            return getMessage("TickSpecificationPanel.yRange.invalid");
        }
        return null;
    }

    private static String getMessage(String key) {
        // Looks up a localized message by key in this class's NetBeans resource bundle, the same
        // bundle initComponents reads its labels and border title from.
        return NbBundle.getMessage(TickSpecificationPanel.class, key);
    }

    private void initComponents() {
        // The outer GridBagLayout stacks the x-axis group in row 0, the y-axis group in row 1 and
        // an empty filler label in row 2.
        java.awt.GridBagConstraints gridBagConstraints;

        filler = new javax.swing.JLabel();
        xAxisPanel = new javax.swing.JPanel();
        xTickLbl = new javax.swing.JLabel();
        xAxisLbl = new javax.swing.JLabel();
        xTickFld = new javax.swing.JTextField();
        xAxisStartFld = new javax.swing.JTextField();
        xAxisEndLbl = new javax.swing.JLabel();
        xAxisEndFld = new javax.swing.JTextField();
        xInnerPanel = new javax.swing.JPanel();
        xAxisInvertedChck = new javax.swing.JCheckBox();
        xAxisLogScaleChck = new javax.swing.JCheckBox();
        yAxisPanel = new javax.swing.JPanel();
        yTickLbl = new javax.swing.JLabel();
        yTickFld = new javax.swing.JTextField();
        yAxisLbl = new javax.swing.JLabel();
        yAxisStartFld = new javax.swing.JTextField();
        yAxisEndLbl = new javax.swing.JLabel();
        yAxisEndFld = new javax.swing.JTextField();
        yInnerPanel = new javax.swing.JPanel();
        yAxisInvertedChck = new javax.swing.JCheckBox();
        yAxisLogScaleChck = new javax.swing.JCheckBox();

        setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(TickSpecificationPanel.class, "TickSpecificationPanel.border.title"))); // NOI18N
        setLayout(new java.awt.GridBagLayout());

        // The filler is the only child with weighty set, so all extra height goes to row 2 and
        // both axis groups stay packed at the top. Its weightx also widens the single column, so
        // the horizontally filled groups stretch.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(filler, gridBagConstraints);

        // Inside each axis group, row 0 holds the tick label and a tick field spanning columns 1
        // to 3. Row 1 holds the axis label, start field, end label and end field. Row 2 holds the
        // check-box panel across all four columns.
        xAxisPanel.setLayout(new java.awt.GridBagLayout());

        // Linking label and field lets the label's mnemonic move focus to the tick field.
        xTickLbl.setLabelFor(xTickFld);
        org.openide.awt.Mnemonics.setLocalizedText(xTickLbl, org.openide.util.NbBundle.getMessage(TickSpecificationPanel.class, "TickSpecificationPanel.xTickLbl.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        xAxisPanel.add(xTickLbl, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(xAxisLbl, org.openide.util.NbBundle.getMessage(TickSpecificationPanel.class, "TickSpecificationPanel.xAxisLbl.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        xAxisPanel.add(xAxisLbl, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1;
        gridBagConstraints.ipady = 1;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        xAxisPanel.add(xTickFld, gridBagConstraints);

        // The start and end fields both have weightx 1.0, so extra width is split equally between
        // them while the labels keep their preferred size.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        xAxisPanel.add(xAxisStartFld, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(xAxisEndLbl, org.openide.util.NbBundle.getMessage(TickSpecificationPanel.class, "TickSpecificationPanel.xAxisEndLbl.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        xAxisPanel.add(xAxisEndLbl, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        xAxisPanel.add(xAxisEndFld, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(xAxisInvertedChck, org.openide.util.NbBundle.getMessage(TickSpecificationPanel.class, "TickSpecificationPanel.xAxisInvertedChck.text")); // NOI18N
        // xInnerPanel keeps JPanel's default FlowLayout, so the two check boxes sit side by side.
        xInnerPanel.add(xAxisInvertedChck);

        org.openide.awt.Mnemonics.setLocalizedText(xAxisLogScaleChck, org.openide.util.NbBundle.getMessage(TickSpecificationPanel.class, "TickSpecificationPanel.xAxisLogScaleChck.text")); // NOI18N
        xInnerPanel.add(xAxisLogScaleChck);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 4;
        xAxisPanel.add(xInnerPanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(xAxisPanel, gridBagConstraints);

        yAxisPanel.setLayout(new java.awt.GridBagLayout());

        yTickLbl.setLabelFor(yTickFld);
        org.openide.awt.Mnemonics.setLocalizedText(yTickLbl, org.openide.util.NbBundle.getMessage(TickSpecificationPanel.class, "TickSpecificationPanel.yTickLbl.text")); // NOI18N
        // The 11-pixel top inset on the y tick row adds to the 6-pixel top inset given to
        // yAxisPanel below, separating the y group from the x group.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 1;
        gridBagConstraints.ipady = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(11, 3, 3, 3);
        yAxisPanel.add(yTickLbl, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1;
        gridBagConstraints.ipady = 1;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(11, 3, 3, 3);
        yAxisPanel.add(yTickFld, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(yAxisLbl, org.openide.util.NbBundle.getMessage(TickSpecificationPanel.class, "TickSpecificationPanel.yAxisLbl.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        yAxisPanel.add(yAxisLbl, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        yAxisPanel.add(yAxisStartFld, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(yAxisEndLbl, org.openide.util.NbBundle.getMessage(TickSpecificationPanel.class, "TickSpecificationPanel.yAxisEndLbl.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        yAxisPanel.add(yAxisEndLbl, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        yAxisPanel.add(yAxisEndFld, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(yAxisInvertedChck, org.openide.util.NbBundle.getMessage(TickSpecificationPanel.class, "TickSpecificationPanel.yAxisInvertedChck.text")); // NOI18N
        yInnerPanel.add(yAxisInvertedChck);

        org.openide.awt.Mnemonics.setLocalizedText(yAxisLogScaleChck, org.openide.util.NbBundle.getMessage(TickSpecificationPanel.class, "TickSpecificationPanel.yAxisLogScaleChck.text")); // NOI18N
        yInnerPanel.add(yAxisLogScaleChck);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 4;
        yAxisPanel.add(yInnerPanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(6, 0, 0, 0);
        add(yAxisPanel, gridBagConstraints);
    }
    /**
     * These fields are assigned only in initComponents, so every method that touches them depends
     * on the constructor having run it.
     */
    private javax.swing.JLabel filler;
    private javax.swing.JTextField xAxisEndFld;
    private javax.swing.JLabel xAxisEndLbl;
    private javax.swing.JCheckBox xAxisInvertedChck;
    private javax.swing.JLabel xAxisLbl;
    private javax.swing.JCheckBox xAxisLogScaleChck;
    private javax.swing.JPanel xAxisPanel;
    private javax.swing.JTextField xAxisStartFld;
    private javax.swing.JPanel xInnerPanel;
    private javax.swing.JTextField xTickFld;
    private javax.swing.JLabel xTickLbl;
    private javax.swing.JTextField yAxisEndFld;
    private javax.swing.JLabel yAxisEndLbl;
    private javax.swing.JCheckBox yAxisInvertedChck;
    private javax.swing.JLabel yAxisLbl;
    private javax.swing.JCheckBox yAxisLogScaleChck;
    private javax.swing.JPanel yAxisPanel;
    private javax.swing.JTextField yAxisStartFld;
    private javax.swing.JPanel yInnerPanel;
    private javax.swing.JTextField yTickFld;
    private javax.swing.JLabel yTickLbl;
}
