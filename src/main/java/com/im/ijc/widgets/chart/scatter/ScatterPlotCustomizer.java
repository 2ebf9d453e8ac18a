/*
 * Builds the three-tab Swing editor for scatter-plot settings. The main tab holds the entity, the
 * X and Y fields, the axis labels and the tick panel. The points tab holds point size and point
 * colouring, and the details tab holds tooltips, a row limit, a border and a name. The class
 * overrides CustomizerPanel hooks: setFields, setNumericFields and setToolTipFields fill the
 * combos, setChartSettings loads a ScatterPlotSettings into the controls, and fillSettings copies
 * the controls back into settings made by createNewSettings. Radio-button handlers keep dependent
 * controls enabled or disabled in step with the choice. Document listeners attached in addNotify
 * request revalidation, and checkForm supplies the error text for it.
 */
package com.im.ijc.widgets.chart.scatter;

import com.chemaxon.ijc.form.api.ScatterPlotWidget;
import com.google.common.base.MoreObjects;
import com.im.commons.ui.PropertyDisplayPanel;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.ijc.widgets.chart.CustomizerPanel;
import com.im.ijc.widgets.chart.TickSpecificationPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.openide.util.NbBundle;

/**
 * The type parameter ties the base panel to ScatterPlotSettings, so setChartSettings, fillSettings
 * and createNewSettings all take or return that type.
 */
public class ScatterPlotCustomizer extends CustomizerPanel<ScatterPlotSettings> {

    /**
     * The gradient colours are held apart from the two swatch panels that display them. They are
     * set by setChartSettings and by clicks on the swatches. checkForm tests them for null only
     * when gradient colouring is selected, and fillSettings copies both out in every colouring
     * mode.
     */
    private Color gradientFromColor;
    private Color gradientToColor;
    private JButton borderButton;
    private JTextField borderFld;
    private JLabel borderLbl;
    /**
     * setFields fills this combo with the group fields rather than the numeric ones, so category
     * colouring offers a different list from the size and gradient combos.
     */
    private JComboBox categoryFieldCombo;
    private JRadioButton categoryFieldRB;
    private JLabel colorLbl;
    private ButtonGroup colourGroup;
    private JPanel detailsPanel;
    private JComboBox entityCombo;
    private JLabel entityLbl;
    private JRadioButton fixedSizeRB;
    /**
     * Declared as JPanel, but initComponents always constructs this and toColorPanel as
     * ColorPanel; getFromColorPanel and getToColorPanel depend on that for their casts.
     */
    private JPanel fromColorPanel;
    private JLabel fromLbl;
    private JRadioButton gradientByFieldRB;
    private JComboBox gradientFieldCombo;
    private JCheckBox gradientLogScaleChck;
    private JTextField gradientValueFromFld;
    private JLabel gradientValueLbl;
    private JTextField gradientValueToFld;
    private JCheckBox highlightPointsCB;
    private JPanel mainPanel;
    /**
     * checkForm requires a positive integer here, and getMaximumRowsLimit reads it for
     * fillSettings.
     */
    private JTextField maxRowsLimitFld;
    private JLabel maxRowsLimitLbl;
    private JLabel maximumLbl;
    private JLabel minimumLbl;
    private JRadioButton noColoringRB;
    private JPanel pointColouringPanel;
    private JComboBox pointSizeFieldCombo;
    private JTextField pointSizeFld;
    private ButtonGroup pointSizeGroup;
    private JLabel pointSizeLbl;
    private JTextField pointSizeMaxFld;
    private JTextField pointSizeMinFld;
    private JPanel pointSizePanel;
    private JLabel pointSizeValueLbl;
    private JTextField pointSizeValueMaxFld;
    private JTextField pointSizeValueMinFld;
    private JPanel pointSpecPanel;
    private JCheckBox showToolTipsCB;
    private JRadioButton sizeByFieldRB;
    private JPanel sizeInnerPanel;
    private JPanel sizeInnerPanel1;
    private JCheckBox sizeInvertedChck;
    private JCheckBox sizeLogScaleChck;
    private JTabbedPane tabbedPane;
    /**
     * Holds a TickSpecificationPanel that is reached through the casting getter. It supplies tick
     * units, axis bounds, inversion and log-scale flags, its own fields to watch and its own
     * checkForm.
     */
    private JPanel tickSpecificationPanel;
    private JPanel toColorPanel;
    private JLabel toLbl;
    private JComboBox toolTipFieldCombo;
    private JLabel toolTipFieldLbl;
    /**
     * Free-text widget name; fillSettings copies it only when it is non-empty.
     */
    private JTextField widgetName;
    private JLabel widgetNameLbl;
    private JTextField xAxisFld;
    private JLabel xAxisLbl;
    private JComboBox xFieldCombo;
    private JLabel xFieldLbl;
    private JTextField yAxisFld;
    private JLabel yAxisLbl;
    private JComboBox yFieldCombo;
    private JLabel yFieldLbl;

    public ScatterPlotCustomizer() {
        // This must run first, because every widget field is null until initComponents has created
        // it and the calls below use them.
        initComponents();
        // initComponents selects fixedSizeRB and noColoringRB, but setSelected fires no
        // ActionEvent, so both handlers are called directly to put the dependent controls into the
        // matching enabled state. Neither handler reads its event argument, so null is accepted.
        fixedSizeRBActionPerformed(null);
        noColoringRBActionPerformed(null);

        // Every combo that lists DFField values gets the field renderer, including the tooltip,
        // category, size and gradient combos that are filled later.
        setEntityRenderer(entityCombo);
        setFieldRenderer(xFieldCombo, yFieldCombo, toolTipFieldCombo, categoryFieldCombo, pointSizeFieldCombo, gradientFieldCombo);

        // The four point-size range fields and the two gradient value fields are the ones
        // setChartSettings fills with setAutoTextChecked and that checkForm and
        // updateInvertedCheckbox test with isAutoTextOrEmpty. The fixed size and row limit fields
        // are not in this set.
        provideAutoTextFocusCapability(pointSizeMinFld, pointSizeMaxFld, pointSizeValueMinFld, pointSizeValueMaxFld,
                gradientValueFromFld, gradientValueToFld);
    }

    @Override
    protected JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    @Override
    protected JTextField getBorderField() {
        return borderFld;
    }

    @Override
    protected void setFields(List<? extends DFField> fields) {
        // The base class handles its own combos first. The category combo is then refilled from
        // the getGroupFields subset of the same list, reordered by moveIdsAndFksToEnd.
        super.setFields(fields);
        setItems(categoryFieldCombo, moveIdsAndFksToEnd(getGroupFields(fields)));
    }

    @Override
    protected void setNumericFields(List<? extends DFField> fields) {
        // The list is reordered once and shared by all four numeric combos, so each combo shows
        // the same order.
        List<? extends DFField> numFields = moveIdsAndFksToEnd(fields);

        for (JComboBox combo : Arrays.asList(xFieldCombo, yFieldCombo, pointSizeFieldCombo, gradientFieldCombo)) {
            setItems(combo, numFields);
        }
        // With two or more fields the Y combo moves to the second entry, so that Y differs from an
        // X left on the first entry. For example, fields [a, b, c] give Y = b. Selecting it also
        // fires the Y combo's listener, which copies the name into yAxisFld.
        if (fields.size() > 1) {
            yFieldCombo.setSelectedIndex(1);
        }
        // JComboBox.setSelectedIndex throws IllegalArgumentException for an index past the end, and
        // an empty combo has no field name for the labels, so both are set only when there is at
        // least one field.
        if (!fields.isEmpty()) {
            // The handlers are called directly because the axis labels must follow the current
            // selections even when no selection changed. This overwrites any text already in
            // xAxisFld and yAxisFld.
            xFieldComboActionPerformed(null);
            yFieldComboActionPerformed(null);
            pointSizeFieldCombo.setSelectedIndex(0);
            gradientFieldCombo.setSelectedIndex(0);
        }
    }

    @Override
    protected void setToolTipFields(List<? extends DFField> fields) {
        // The tooltip combo takes the list exactly as given, without the moveIdsAndFksToEnd
        // reordering that the other combos get.
        setItems(toolTipFieldCombo, fields);

        // The first structure field, if any, is preselected. When there is none, the selection
        // that setItems left stays in place.
        for (DFField field : fields) {
            if (DFFields.isStructure(field)) {
                toolTipFieldCombo.setSelectedItem(field);
                break;
            }
        }
    }

    /** Registers listeners that revalidate the form whenever an input field changes. */
    @Override
    public void addNotify() {
        // Swing requires overrides of addNotify to call the superclass version.
        super.addNotify();

        // One listener is shared by every watched field. An edit first re-evaluates the
        // inverted-size checkbox, because that box depends on the value-range fields, and then
        // asks for revalidation.
        DocumentAdapter validityListener = new DocumentAdapter() {

            @Override
            public void change(DocumentEvent e) {
                updateInvertedCheckbox();
                requestFormRevalidation();
            }
        };

        // The tick panel decides which of its own fields are watched. The eight fields in the next
        // call are exactly the ones that checkForm reads in this class.
        addDocumentListener(validityListener, getTickSpecificationPanel().getFieldsForValidation());
        addDocumentListener(validityListener, pointSizeFld, pointSizeMinFld, pointSizeMaxFld, pointSizeValueMinFld,
                pointSizeValueMaxFld, gradientValueFromFld, gradientValueToFld, maxRowsLimitFld);

        // The form is validated once at attach time, so its state reflects the values already
        // loaded before any edit happens.
        requestFormRevalidation();
    }

    /**
     * Attaches the same listener to each component's Document; an empty argument list registers
     * nothing.
     */
    private void addDocumentListener(DocumentListener docListener, JTextComponent... textComponents) {
        for (JTextComponent textComponent : textComponents) {
            textComponent.getDocument().addDocumentListener(docListener);
        }
    }

    /**
     * The checks run in a fixed order and the message for the first failure is returned, so only
     * one problem is reported at a time. When every local check passes, the tick panel's own
     * checkForm result is returned. The fixed point size is checked even when size-by-field is
     * selected, so it must pass isValidPositiveNumber in both modes.
     */
    @Override
    protected String checkForm() {
        if (!UIUtilities.isValidPositiveNumber(pointSizeFld)) {
            return getErrorMessage("ScatterPlotCustomizer.pointSize.check");
        }

        // checkRangeIsEmptyOrValid is inherited and takes the minimum and maximum fields as a
        // pair; the same helper checks the gradient value range below.
        if (!checkRangeIsEmptyOrValid(pointSizeMinFld, pointSizeMaxFld)) {
            return getErrorMessage("ScatterPlotCustomizer.pointSizeRange.invalid");
        }

        // The value range is all-or-nothing. Two fields that are both auto or empty pass.
        // Otherwise both must satisfy isValidNumber, so filling only one does not pass on its own
        // merit. This code does not compare min with max, so min 10 with max 2 passes here.
        boolean areBothEmpty = isAutoTextOrEmpty(pointSizeValueMinFld) && isAutoTextOrEmpty(pointSizeValueMaxFld);
        if (!areBothEmpty && (!UIUtilities.isValidNumber(pointSizeValueMinFld)
                || !UIUtilities.isValidNumber(pointSizeValueMaxFld))) {
            return getErrorMessage("ScatterPlotCustomizer.pointSizeValueRange.invalid");
        }
        if (!checkRangeIsEmptyOrValid(gradientValueFromFld, gradientValueToFld)) {
            return getErrorMessage("ScatterPlotCustomizer.gradient.invalid");
        }
        // Colours matter only for gradient colouring; in any other mode a null colour is not an
        // error.
        if (gradientByFieldRB.isSelected() && (gradientFromColor == null || gradientToColor == null)) {
            return getErrorMessage("ScatterPlotCustomizer.gradient.colors.missing");
        }
        // Unlike the other checks, this one returns its text through getMessage, without the html
        // wrapper that getErrorMessage adds.
        if (!UIUtilities.isValidPositiveInteger(maxRowsLimitFld)) {
            return getMessage("ScatterPlotCustomizer.rowsLimit.check");
        }

        return getTickSpecificationPanel().checkForm();
    }

    /**
     * Inverting point sizes is offered only when size-by-field is selected and both value-range
     * bounds are auto or empty. Otherwise the box is disabled and also unticked, so fillSettings
     * then writes false. Example: typing 5 into the value minimum fires the document listener,
     * which disables and unticks the box. Clearing the field again re-enables the box but leaves
     * it unticked.
     */
    private void updateInvertedCheckbox() {
        boolean autoPointSizeValueRange = sizeByFieldRB.isSelected()
                && isAutoTextOrEmpty(pointSizeValueMinFld) && isAutoTextOrEmpty(pointSizeValueMaxFld);
        sizeInvertedChck.setEnabled(autoPointSizeValueRange);
        if (!autoPointSizeValueRange) {
            sizeInvertedChck.setSelected(false);
        }
    }

    /**
     * This and getYAxisLabel read the label fields through the inherited trimmedText helper;
     * fillSettings stores the results as the axis labels.
     */
    String getXAxisLabel() {
        return trimmedText(xAxisFld);
    }

    String getYAxisLabel() {
        return trimmedText(yAxisFld);
    }

    /**
     * getComboField reads the combo's selection as a DFField. fillSettings uses the result, and so
     * does the X combo's handler when it sets the axis label from the field's name.
     */
    DFField getXField() {
        return getComboField(xFieldCombo);
    }

    DFField getYField() {
        return getComboField(yFieldCombo);
    }

    DFField getToolTipField() {
        return getComboField(toolTipFieldCombo);
    }

    /**
     * The tick-unit and axis-bound getters forward to the tick panel and return boxed Doubles,
     * which fillSettings copies straight into the settings.
     */
    Double getXTickUnit() {
        return getTickSpecificationPanel().getXTickUnit();
    }

    Double getYTickUnit() {
        return getTickSpecificationPanel().getYTickUnit();
    }

    Double getXAxisStartFld() {
        return getTickSpecificationPanel().getXAxisStartFld();
    }

    Double getXAxisEndFld() {
        return getTickSpecificationPanel().getXAxisEndFld();
    }

    Double getYAxisStartFld() {
        return getTickSpecificationPanel().getYAxisStartFld();
    }

    Double getYAxisEndFld() {
        return getTickSpecificationPanel().getYAxisEndFld();
    }

    /**
     * Parsed with getDoubleOrNull. checkForm rejects text that isValidPositiveNumber does not
     * accept.
     */
    Double getPointSize() {
        return UIUtilities.getDoubleOrNull(pointSizeFld);
    }

    /**
     * Parsed with getIntegerOrNull; checkForm tests the same field with isValidPositiveInteger.
     */
    Integer getMaximumRowsLimit() {
        return UIUtilities.getIntegerOrNull(maxRowsLimitFld);
    }

    /**
     * The cast holds because initComponents constructs fromColorPanel as a ColorPanel;
     * getToColorPanel relies on the same for toColorPanel.
     */
    private ColorPanel getFromColorPanel() {
        return (ColorPanel) fromColorPanel;
    }

    private ColorPanel getToColorPanel() {
        return (ColorPanel) toColorPanel;
    }

    /**
     * Creates every widget, wires each listener to its handler method below, and lays out three
     * tabs: main, points and details. Only the default radio selections and the ticked tooltip box
     * are set here. The enabled states that go with them are left to the constructor's handler
     * calls.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Each button group makes its radios mutually exclusive: one group for the two size modes
        // and one for the three colouring modes.
        pointSizeGroup = new javax.swing.ButtonGroup();
        colourGroup = new javax.swing.ButtonGroup();
        tabbedPane = new javax.swing.JTabbedPane();
        mainPanel = new javax.swing.JPanel();
        entityLbl = new javax.swing.JLabel();
        entityCombo = new javax.swing.JComboBox<>();
        xFieldLbl = new javax.swing.JLabel();
        xFieldCombo = new javax.swing.JComboBox<>();
        yFieldLbl = new javax.swing.JLabel();
        yFieldCombo = new javax.swing.JComboBox<>();
        xAxisLbl = new javax.swing.JLabel();
        xAxisFld = new javax.swing.JTextField();
        yAxisLbl = new javax.swing.JLabel();
        yAxisFld = new javax.swing.JTextField();
        // The panel is created as a TickSpecificationPanel but stored in a JPanel field, which is
        // why getTickSpecificationPanel casts.
        tickSpecificationPanel = new TickSpecificationPanel();
        pointSpecPanel = new javax.swing.JPanel();
        pointSizePanel = new javax.swing.JPanel();
        fixedSizeRB = new javax.swing.JRadioButton();
        pointSizeFld = new javax.swing.JTextField();
        sizeByFieldRB = new javax.swing.JRadioButton();
        pointSizeFieldCombo = new javax.swing.JComboBox<>();
        minimumLbl = new javax.swing.JLabel();
        maximumLbl = new javax.swing.JLabel();
        pointSizeLbl = new javax.swing.JLabel();
        pointSizeMinFld = new javax.swing.JTextField();
        pointSizeMaxFld = new javax.swing.JTextField();
        pointSizeValueLbl = new javax.swing.JLabel();
        pointSizeValueMinFld = new javax.swing.JTextField();
        pointSizeValueMaxFld = new javax.swing.JTextField();
        sizeInnerPanel = new javax.swing.JPanel();
        sizeInvertedChck = new javax.swing.JCheckBox();
        sizeLogScaleChck = new javax.swing.JCheckBox();
        pointColouringPanel = new javax.swing.JPanel();
        noColoringRB = new javax.swing.JRadioButton();
        categoryFieldRB = new javax.swing.JRadioButton();
        categoryFieldCombo = new javax.swing.JComboBox<>();
        gradientByFieldRB = new javax.swing.JRadioButton();
        gradientFieldCombo = new javax.swing.JComboBox<>();
        fromLbl = new javax.swing.JLabel();
        toLbl = new javax.swing.JLabel();
        colorLbl = new javax.swing.JLabel();
        gradientValueLbl = new javax.swing.JLabel();
        gradientValueFromFld = new javax.swing.JTextField();
        gradientValueToFld = new javax.swing.JTextField();
        fromColorPanel = new ColorPanel();
        toColorPanel = new ColorPanel();
        sizeInnerPanel1 = new javax.swing.JPanel();
        gradientLogScaleChck = new javax.swing.JCheckBox();
        detailsPanel = new javax.swing.JPanel();
        toolTipFieldLbl = new javax.swing.JLabel();
        toolTipFieldCombo = new javax.swing.JComboBox<>();
        showToolTipsCB = new javax.swing.JCheckBox();
        highlightPointsCB = new javax.swing.JCheckBox();
        maxRowsLimitLbl = new javax.swing.JLabel();
        maxRowsLimitFld = new javax.swing.JTextField();
        borderLbl = new javax.swing.JLabel();
        borderFld = new javax.swing.JTextField();
        borderButton = new javax.swing.JButton();
        widgetName = new javax.swing.JTextField();
        widgetNameLbl = new javax.swing.JLabel();

        entityLbl.setLabelFor(entityCombo);
        org.openide.awt.Mnemonics.setLocalizedText(entityLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.entityLbl.text")); // NOI18N

        // Entity changes pass through the private handler to the base class's no-argument
        // entityComboActionPerformed.
        entityCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                entityComboActionPerformed(evt);
            }
        });

        xFieldLbl.setLabelFor(xFieldCombo);
        org.openide.awt.Mnemonics.setLocalizedText(xFieldLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.xFieldLbl.text")); // NOI18N

        // A change of X field replaces the X axis label with that field's name, and the Y combo
        // below does the same for the Y label.
        xFieldCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                xFieldComboActionPerformed(evt);
            }
        });

        yFieldLbl.setLabelFor(yFieldCombo);
        org.openide.awt.Mnemonics.setLocalizedText(yFieldLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.yFieldLbl.text")); // NOI18N

        yFieldCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                yFieldComboActionPerformed(evt);
            }
        });

        xAxisLbl.setLabelFor(xAxisFld);
        org.openide.awt.Mnemonics.setLocalizedText(xAxisLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.xAxisLbl.text")); // NOI18N

        yAxisLbl.setLabelFor(yAxisFld);
        org.openide.awt.Mnemonics.setLocalizedText(yAxisLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.yAxisLbl.text")); // NOI18N

        // The main tab uses a label column and a control column, with each label on its control's
        // baseline. The tick panel sits below and spans both columns.
        javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(tickSpecificationPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
                        .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(yAxisLbl, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(yFieldLbl, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(xAxisLbl, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(entityLbl, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(xFieldLbl, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(xFieldCombo, 0, 279, Short.MAX_VALUE)
                            .addComponent(entityCombo, 0, 279, Short.MAX_VALUE)
                            .addComponent(yFieldCombo, 0, 279, Short.MAX_VALUE)
                            .addComponent(xAxisFld, javax.swing.GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE)
                            .addComponent(yAxisFld, javax.swing.GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE))))
                .addContainerGap())
        );

        // Rows are stacked in the order entity, X field, Y field, X label and Y label, then the
        // tick panel after a wider gap. The trailing container gap absorbs any extra height.
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(entityLbl)
                    .addComponent(entityCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(xFieldLbl)
                    .addComponent(xFieldCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(yFieldLbl)
                    .addComponent(yFieldCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(xAxisLbl)
                    .addComponent(xAxisFld, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(yAxisLbl)
                    .addComponent(yAxisFld, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(tickSpecificationPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(312, Short.MAX_VALUE))
        );

        tabbedPane.addTab(org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.mainPanel.TabConstraints.tabTitle"), mainPanel); // NOI18N

        // The point-size section is a three-column GridBagLayout. Column 0 holds a radio or row
        // label, and columns 1 and 2 hold minimum and maximum values.
        pointSizePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.pointSizePanel.border.title"))); // NOI18N
        pointSizePanel.setLayout(new java.awt.GridBagLayout());

        pointSizeGroup.add(fixedSizeRB);
        // Fixed size is the default, and the constructor runs fixedSizeRBActionPerformed to match.
        fixedSizeRB.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(fixedSizeRB, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.fixedSizeRB.text")); // NOI18N
        fixedSizeRB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fixedSizeRBActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 0, 3, 3);
        pointSizePanel.add(fixedSizeRB, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        // A gridwidth of 2 lets the fixed-size field span both value columns; the size-field combo
        // on the next row does the same.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        pointSizePanel.add(pointSizeFld, gridBagConstraints);

        pointSizeGroup.add(sizeByFieldRB);
        org.openide.awt.Mnemonics.setLocalizedText(sizeByFieldRB, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.sizeByFieldRB.text")); // NOI18N
        sizeByFieldRB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sizeByFieldRBActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 0, 3, 3);
        pointSizePanel.add(sizeByFieldRB, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        pointSizePanel.add(pointSizeFieldCombo, gridBagConstraints);

        // Row 2 holds the column headings over the minimum and maximum fields of rows 3 and 4.
        org.openide.awt.Mnemonics.setLocalizedText(minimumLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.minimumLbl.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(6, 3, 3, 3);
        pointSizePanel.add(minimumLbl, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(maximumLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.maximumLbl.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(6, 3, 3, 3);
        pointSizePanel.add(maximumLbl, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(pointSizeLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.pointSizeLbl.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // The left inset of 30 indents the two range rows under the size-by-field radio.
        gridBagConstraints.insets = new java.awt.Insets(3, 30, 3, 3);
        pointSizePanel.add(pointSizeLbl, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // A weightx of 1.0 on both columns 1 and 2 makes them share any extra width equally.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        pointSizePanel.add(pointSizeMinFld, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        pointSizePanel.add(pointSizeMaxFld, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(pointSizeValueLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.pointSizeValueLbl.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 30, 3, 3);
        pointSizePanel.add(pointSizeValueLbl, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        pointSizePanel.add(pointSizeValueMinFld, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        pointSizePanel.add(pointSizeValueMaxFld, gridBagConstraints);

        // Both checkboxes go into sizeInnerPanel, which sits on row 5 and spans all three columns.
        org.openide.awt.Mnemonics.setLocalizedText(sizeInvertedChck, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.sizeInvertedChck.text")); // NOI18N
        sizeInnerPanel.add(sizeInvertedChck);

        org.openide.awt.Mnemonics.setLocalizedText(sizeLogScaleChck, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.sizeLogScaleChck.text")); // NOI18N
        sizeInnerPanel.add(sizeLogScaleChck);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 3;
        pointSizePanel.add(sizeInnerPanel, gridBagConstraints);

        // The colouring section uses the same three-column grid. Rows 0 to 2 hold the radios, and
        // the category and gradient combos span columns 1 and 2. Rows 3 to 5 hold the From/To
        // headings, the colour swatches and the value bounds, and row 6 holds the log-scale box.
        pointColouringPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.pointPanel.border"))); // NOI18N
        pointColouringPanel.setLayout(new java.awt.GridBagLayout());

        colourGroup.add(noColoringRB);
        // No colouring is the default, and the constructor runs noColoringRBActionPerformed so
        // that the category and gradient controls start disabled.
        noColoringRB.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(noColoringRB, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.noColoringRB.text")); // NOI18N
        noColoringRB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                noColoringRBActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 0, 3, 3);
        pointColouringPanel.add(noColoringRB, gridBagConstraints);

        colourGroup.add(categoryFieldRB);
        org.openide.awt.Mnemonics.setLocalizedText(categoryFieldRB, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.categoryFieldRB.text")); // NOI18N
        categoryFieldRB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                categoryFieldRBActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 0, 3, 3);
        pointColouringPanel.add(categoryFieldRB, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        pointColouringPanel.add(categoryFieldCombo, gridBagConstraints);

        colourGroup.add(gradientByFieldRB);
        org.openide.awt.Mnemonics.setLocalizedText(gradientByFieldRB, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.gradientByFieldRB.text")); // NOI18N
        gradientByFieldRB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                gradientByFieldRBActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 0, 3, 3);
        pointColouringPanel.add(gradientByFieldRB, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        pointColouringPanel.add(gradientFieldCombo, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(fromLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.fromLbl.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new java.awt.Insets(6, 3, 3, 3);
        pointColouringPanel.add(fromLbl, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(toLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.toLbl.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new java.awt.Insets(6, 3, 3, 3);
        pointColouringPanel.add(toLbl, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(colorLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.colorLbl.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(3, 30, 3, 3);
        pointColouringPanel.add(colorLbl, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(gradientValueLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.gradientValueLbl.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(3, 30, 3, 3);
        pointColouringPanel.add(gradientValueLbl, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        pointColouringPanel.add(gradientValueFromFld, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        pointColouringPanel.add(gradientValueToFld, gridBagConstraints);

        fromColorPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // The swatch gets a minimum size of 100 by 25 and a preferred size of 150 by 25. A fill of
        // BOTH stretches it to its cell, and clicks go to fromColorPanelMouseClicked.
        fromColorPanel.setMinimumSize(new java.awt.Dimension(100, 25));
        fromColorPanel.setPreferredSize(new java.awt.Dimension(150, 25));
        fromColorPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                fromColorPanelMouseClicked(evt);
            }
        });
        fromColorPanel.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        pointColouringPanel.add(fromColorPanel, gridBagConstraints);

        toColorPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        toColorPanel.setMinimumSize(new java.awt.Dimension(100, 25));
        toColorPanel.setPreferredSize(new java.awt.Dimension(150, 25));
        toColorPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                toColorPanelMouseClicked(evt);
            }
        });
        toColorPanel.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        pointColouringPanel.add(toColorPanel, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(gradientLogScaleChck, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.gradientLogScaleChck.text")); // NOI18N
        // sizeInnerPanel1 holds only the gradient log-scale checkbox, placed on row 6 of the
        // colouring grid.
        sizeInnerPanel1.add(gradientLogScaleChck);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 3;
        pointColouringPanel.add(sizeInnerPanel1, gridBagConstraints);

        // The points tab stacks the size section above the colouring section, and both stretch to
        // the tab's width.
        javax.swing.GroupLayout pointSpecPanelLayout = new javax.swing.GroupLayout(pointSpecPanel);
        pointSpecPanel.setLayout(pointSpecPanelLayout);
        pointSpecPanelLayout.setHorizontalGroup(
            pointSpecPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pointSpecPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pointSpecPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pointSizePanel, javax.swing.GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addComponent(pointColouringPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE))
                .addContainerGap())
        );
        pointSpecPanelLayout.setVerticalGroup(
            pointSpecPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pointSpecPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pointSizePanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pointColouringPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(39, Short.MAX_VALUE))
        );

        tabbedPane.addTab(org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.pointSpecPanel.TabConstraints.tabTitle"), pointSpecPanel); // NOI18N

        toolTipFieldLbl.setLabelFor(toolTipFieldCombo);
        org.openide.awt.Mnemonics.setLocalizedText(toolTipFieldLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.toolTipFieldLbl.text")); // NOI18N

        // Tooltips start ticked; setChartSettings later copies the saved flag and re-runs the
        // handler.
        showToolTipsCB.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(showToolTipsCB, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.showToolTipsCB.text")); // NOI18N
        showToolTipsCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showToolTipsCBActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(highlightPointsCB, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.highlightPointsCB.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(maxRowsLimitLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.maxRowsLimitLbl.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(borderLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.borderLbl.text")); // NOI18N

        // The field is read-only. Its text changes only through the button, whose handler calls
        // changeBorderViaCustomizer.
        borderFld.setEditable(false);

        org.openide.awt.Mnemonics.setLocalizedText(borderButton, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.borderButton.text")); // NOI18N
        borderButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                borderButtonActionPerformed(evt);
            }
        });

        widgetNameLbl.setLabelFor(widgetName);
        org.openide.awt.Mnemonics.setLocalizedText(widgetNameLbl, org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.widgetNameLbl.text")); // NOI18N

        // The details tab puts the two checkboxes on top. Below them are label and control pairs
        // for the tooltip field, row limit and border, and the name row comes last.
        javax.swing.GroupLayout detailsPanelLayout = new javax.swing.GroupLayout(detailsPanel);
        detailsPanel.setLayout(detailsPanelLayout);
        detailsPanelLayout.setHorizontalGroup(
            detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(detailsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(highlightPointsCB)
                    .addComponent(showToolTipsCB)
                    .addGroup(detailsPanelLayout.createSequentialGroup()
                        .addGroup(detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(borderLbl, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(maxRowsLimitLbl, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(toolTipFieldLbl, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(maxRowsLimitFld, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 270, Short.MAX_VALUE)
                            .addComponent(toolTipFieldCombo, 0, 270, Short.MAX_VALUE)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, detailsPanelLayout.createSequentialGroup()
                                .addComponent(borderFld, javax.swing.GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(borderButton))))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, detailsPanelLayout.createSequentialGroup()
                        .addComponent(widgetNameLbl, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(widgetName, javax.swing.GroupLayout.DEFAULT_SIZE, 304, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // The three labels share one width, so their fields line up in a single column.
        detailsPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {borderLbl, maxRowsLimitLbl, toolTipFieldLbl});

        detailsPanelLayout.setVerticalGroup(
            detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(detailsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(showToolTipsCB)
                .addGap(4, 4, 4)
                .addComponent(highlightPointsCB)
                .addGap(8, 8, 8)
                .addGroup(detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(toolTipFieldLbl)
                    .addComponent(toolTipFieldCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(maxRowsLimitLbl)
                    .addComponent(maxRowsLimitFld, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(borderLbl)
                    .addComponent(borderFld, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(borderButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(widgetName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(widgetNameLbl))
                .addContainerGap(306, Short.MAX_VALUE))
        );

        tabbedPane.addTab(org.openide.util.NbBundle.getMessage(ScatterPlotCustomizer.class, "ScatterPlotCustomizer.detailsPanel.TabConstraints.tabTitle"), detailsPanel); // NOI18N

        // The panel itself holds only the tabbed pane, which fills it in both directions.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 401, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(tabbedPane)
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Reads getXField() without a null check, so it needs a selected field. That is why
     * setNumericFields calls it only for a non-empty list.
     */
    private void xFieldComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event_xFieldComboActionPerformed
        xAxisFld.setText(getXField().getName());
    }//GEN-LAST:event_xFieldComboActionPerformed

    private void yFieldComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event_yFieldComboActionPerformed
        yAxisFld.setText(getYField().getName());
    }//GEN-LAST:event_yFieldComboActionPerformed

    /**
     * When tooltips are off, both the tooltip-field label and the combo are disabled. The combo
     * keeps its selection, and fillSettings still writes it.
     */
    private void showToolTipsCBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showToolTipsCBActionPerformed
        boolean enabled = showToolTipsCB.isSelected();
        toolTipFieldLbl.setEnabled(enabled);
        toolTipFieldCombo.setEnabled(enabled);
    }//GEN-LAST:event_showToolTipsCBActionPerformed

    /**
     * Hands off to the inherited no-argument entityComboActionPerformed.
     */
    private void entityComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event_entityComboActionPerformed
        entityComboActionPerformed();
    }//GEN-LAST:event_entityComboActionPerformed

    private void borderButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_borderButtonActionPerformed
        changeBorderViaCustomizer();
    }//GEN-LAST:event_borderButtonActionPerformed

    /**
     * Fixed size moves focus to the size field and disables the by-field controls through
     * enableSizeComponents.
     */
    private void fixedSizeRBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fixedSizeRBActionPerformed
        pointSizeFld.requestFocusInWindow();
        enableSizeComponents(true);
}//GEN-LAST:event_fixedSizeRBActionPerformed

    /**
     * Size-by-field moves focus to the field combo and enables its range controls.
     */
    private void sizeByFieldRBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_sizeByFieldRBActionPerformed
        pointSizeFieldCombo.requestFocusInWindow();
        enableSizeComponents(false);
}//GEN-LAST:event_sizeByFieldRBActionPerformed

    /**
     * Each of the three colouring handlers sets both the category and the gradient controls.
     * Exactly one of the two sets ends up enabled, or neither for no colouring.
     */
    private void gradientByFieldRBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_gradientByFieldRBActionPerformed
        enableCategoryComponents(false);
        enableGradientComponents(true);
}//GEN-LAST:event_gradientByFieldRBActionPerformed

    private void categoryFieldRBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_categoryFieldRBActionPerformed
        enableCategoryComponents(true);
        enableGradientComponents(false);
}//GEN-LAST:event_categoryFieldRBActionPerformed

    private void noColoringRBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_noColoringRBActionPerformed
        enableCategoryComponents(false);
        enableGradientComponents(false);
}//GEN-LAST:event_noColoringRBActionPerformed

    /**
     * Reacts only while gradient colouring is selected, so clicks on the swatch otherwise change
     * nothing. Whatever the editor returns is stored. If that is null, checkForm reports missing
     * colours on the revalidation requested here.
     */
    private void fromColorPanelMouseClicked(MouseEvent evt) {//GEN-FIRST:event_fromColorPanelMouseClicked
        if (gradientByFieldRB.isSelected()) {
            gradientFromColor = changeColor(getFromColorPanel());
            requestFormRevalidation();
        }
    }//GEN-LAST:event_fromColorPanelMouseClicked

    /**
     * Mirrors the From handler for the To colour and its swatch.
     */
    private void toColorPanelMouseClicked(MouseEvent evt) {//GEN-FIRST:event_toColorPanelMouseClicked
        if (gradientByFieldRB.isSelected()) {
            gradientToColor = changeColor(getToColorPanel());
            requestFormRevalidation();
        }
    }//GEN-LAST:event_toColorPanelMouseClicked

    /**
     * Opens the panel's custom editor under a localized title, shows the result in the panel, and
     * returns the same value for the caller to store.
     */
    private static Color changeColor(ColorPanel colorPanel) {
        String title = getMessage("ScatterPlotCustomizer.Edit.Color");
        Color color = (Color) colorPanel.openCustomEditor(title);
        colorPanel.setValueToDisplay(color);
        return color;
    }

    /**
     * An argument of true means fixed size: only pointSizeFld is enabled, and the field combo,
     * range labels, range fields and both checkboxes are disabled. False swaps the two sets. This
     * enables sizeInvertedChck without testing the value range, and updateInvertedCheckbox narrows
     * it again on the next edit or settings load.
     */
    private void enableSizeComponents(boolean enable) {
        UIUtilities.setEnabled(enable, pointSizeFld);
        UIUtilities.setEnabled(!enable,
                pointSizeFieldCombo, minimumLbl, maximumLbl, pointSizeLbl, pointSizeMinFld, pointSizeMaxFld,
                pointSizeValueLbl, pointSizeValueMinFld, pointSizeValueMaxFld, sizeInvertedChck, sizeLogScaleChck);
    }

    /**
     * Only the category combo depends on the category radio.
     */
    private void enableCategoryComponents(boolean enable) {
        UIUtilities.setEnabled(enable, categoryFieldCombo);
    }

    /**
     * The gradient combo, swatches, log-scale box and value fields are switched together. The
     * swatches' foreground is set to the look-and-feel's normal or disabled label colour.
     * Revalidation is requested because checkForm's colour check depends on whether gradient
     * colouring is selected.
     */
    private void enableGradientComponents(boolean enable) {
        UIUtilities.setEnabled(enable,
                gradientFieldCombo, fromColorPanel, toColorPanel, gradientLogScaleChck,
                gradientValueFromFld, gradientValueToFld);

        Color fontColor = UIManager.getColor(enable ? "Label.foreground" : "Label.disabledForeground");
        getFromColorPanel().setForeground(fontColor);
        getToColorPanel().setForeground(fontColor);
        requestFormRevalidation();
    }

    /**
     * The cast holds because initComponents creates this field as a TickSpecificationPanel.
     */
    TickSpecificationPanel getTickSpecificationPanel() {
        return (TickSpecificationPanel) tickSpecificationPanel;
    }

    /**
     * Loads saved settings into the controls. Radios are chosen with setSelected, which fires no
     * ActionEvent, so each matching handler is called by hand to update the enabled states. A null
     * category, gradient or size field leaves that radio group as it was, which on a fresh panel
     * means no colouring or fixed size.
     */
    @Override
    protected void setChartSettings(ScatterPlotSettings spSettings) {

        setSelectedItem(xFieldCombo,  spSettings.getXField());
        setSelectedItem(yFieldCombo, spSettings.getYField());

        // The category combo is loaded even when the category field is null; the radio switches
        // only for a non-null field.
        setSelectedItem(categoryFieldCombo, spSettings.getCategoryField());
        if (spSettings.getCategoryField() != null) {
            categoryFieldRB.setSelected(true);
            categoryFieldRBActionPerformed(null);
        }

        DFField gradientField = spSettings.getGradientField();
        setSelectedItem(gradientFieldCombo, gradientField);
        // Missing colours fall back to green and red. Both are loaded into the swatches and fields
        // even when there is no gradient field, so switching to gradient colouring later passes
        // the colour check at once.
        Color fromColor = MoreObjects.firstNonNull(spSettings.getGradientRangeFrom(), Color.GREEN);
        Color toColor = MoreObjects.firstNonNull(spSettings.getGradientRangeTo(), Color.RED);
        getFromColorPanel().setValueToDisplay(fromColor);
        getToColorPanel().setValueToDisplay(toColor);
        gradientFromColor = fromColor;
        gradientToColor = toColor;
        setAutoTextChecked(gradientValueFromFld, spSettings.getGradientValueRangeFrom());
        setAutoTextChecked(gradientValueToFld, spSettings.getGradientValueRangeTo());
        // Gradient is handled after category, and the two radios share one group. A settings
        // object with both fields therefore ends with gradient colouring selected and the category
        // combo disabled.
        if (gradientField != null) {
            gradientByFieldRB.setSelected(true);
            gradientByFieldRBActionPerformed(null);
        }

        // The saved inverted flag may still be cleared by the updateInvertedCheckbox call at the
        // end.
        sizeInvertedChck.setSelected(spSettings.isPointSizeInverted());
        sizeLogScaleChck.setSelected(spSettings.isPointSizeLogScale());
        DFField pointSizeField = spSettings.getPointSizeField();
        setSelectedItem(pointSizeFieldCombo, pointSizeField);
        setAutoTextChecked(pointSizeMinFld, spSettings.getPointSizeRangeMinimum());
        setAutoTextChecked(pointSizeMaxFld, spSettings.getPointSizeRangeMaximum());
        setAutoTextChecked(pointSizeValueMinFld, spSettings.getPointSizeValueRangeMinimum());
        setAutoTextChecked(pointSizeValueMaxFld, spSettings.getPointSizeValueRangeMaximum());
        // The fixed size is always written as text, even when size-by-field is chosen. For
        // example, 3.0 becomes "3.0", which checkForm's positive-number test then reads.
        pointSizeFld.setText(Double.toString(spSettings.getPointSize()));
        if (pointSizeField != null) {
            sizeByFieldRB.setSelected(true);
            sizeByFieldRBActionPerformed(null);
        }

        gradientLogScaleChck.setSelected(spSettings.isGradientLogScale());
        showToolTipsCB.setSelected(spSettings.isShowToolTip());
        highlightPointsCB.setSelected(spSettings.isHighlightPointsOnMouseOver());
        setSelectedItem(toolTipFieldCombo, spSettings.getToolTipField());
        // Brings the tooltip controls' enabled state in line with the checkbox just set.
        showToolTipsCBActionPerformed(null);

        setWidgetBorder(spSettings.getBorder());
        setTextChecked(xAxisFld, spSettings.getXAxisLabel());
        setTextChecked(yAxisFld, spSettings.getYAxisLabel());
        getTickSpecificationPanel().setXTickUnit(spSettings.getXTickUnit());
        getTickSpecificationPanel().setYTickUnit(spSettings.getYTickUnit());
        getTickSpecificationPanel().setXAxisStart(spSettings.getXAxisStart());
        getTickSpecificationPanel().setXAxisEnd(spSettings.getXAxisEnd());
        getTickSpecificationPanel().setYAxisStart(spSettings.getYAxisStart());
        getTickSpecificationPanel().setYAxisEnd(spSettings.getYAxisEnd());
        getTickSpecificationPanel().setXAxisInverted(spSettings.isXAxisInverted());
        getTickSpecificationPanel().setYAxisInverted(spSettings.isYAxisInverted());
        getTickSpecificationPanel().setXAxisLogScale(spSettings.isXAxisLogScale());
        getTickSpecificationPanel().setYAxisLogScale(spSettings.isYAxisLogScale());
        setTextChecked(maxRowsLimitFld, spSettings.getMaximumRowsLimit());
        setTextChecked(widgetName, spSettings.getName());
        // The base class loads its share only after this class's controls are filled.
        super.setChartSettings(spSettings);
        // Runs last because it reads the size radio and the value-range fields loaded above. A
        // saved inverted flag is unticked here when a value range was stored.
        updateInvertedCheckbox();
    }

    /**
     * Copies every control back into settings. A field choice tied to a radio is written as null
     * unless that radio is selected. For example, with fixed size chosen the point-size field
     * becomes null, while its range values, inverted flag and log flag are still copied. Gradient
     * colours and value bounds are written in every colouring mode.
     */
    @Override
    protected void fillSettings(ScatterPlotSettings settings) {
        settings.setXAxisLabel(getXAxisLabel());
        settings.setYAxisLabel(getYAxisLabel());
        settings.setXField(getXField());
        settings.setYField(getYField());

        // Only the size-by-field mode stores a size field; the other mode stores null here.
        DFField sizeFieldValue = sizeByFieldRB.isSelected() ? getComboField(pointSizeFieldCombo) : null;
        settings.setPointSizeField(sizeFieldValue);
        settings.setPointSizeRangeMinimum(UIUtilities.getDoubleOrNull(pointSizeMinFld));
        settings.setPointSizeRangeMaximum(UIUtilities.getDoubleOrNull(pointSizeMaxFld));
        settings.setPointSizeValueRangeMinimum(UIUtilities.getDoubleOrNull(pointSizeValueMinFld));
        settings.setPointSizeValueRangeMaximum(UIUtilities.getDoubleOrNull(pointSizeValueMaxFld));
        settings.setPointSizeInverted(sizeInvertedChck.isSelected());
        settings.setPointSizeLogScale(sizeLogScaleChck.isSelected());
        settings.setPointSize(getPointSize());

        // Category and gradient follow the same rule as size: a null field means that colouring
        // mode is off.
        DFField categoryField = categoryFieldRB.isSelected() ? getComboField(categoryFieldCombo) : null;
        settings.setCategoryField(categoryField);

        DFField gradientField = gradientByFieldRB.isSelected() ? getComboField(gradientFieldCombo) : null;
        settings.setGradientField(gradientField);
        settings.setGradientRangeFrom(gradientFromColor);
        settings.setGradientRangeTo(gradientToColor);
        settings.setGradientValueRangeFrom(UIUtilities.getDoubleOrNull(gradientValueFromFld));
        settings.setGradientValueRangeTo(UIUtilities.getDoubleOrNull(gradientValueToFld));
        settings.setGradientLogScale(gradientLogScaleChck.isSelected());

        // An empty name leaves the settings' existing name untouched. The text is not trimmed
        // here, so a name made of blanks is stored as typed.
        if (widgetName.getText().length() > 0) {
            settings.setName(widgetName.getText());
        }
        // The tooltip field is written even when tooltips are switched off.
        settings.setToolTipField(getToolTipField());
        settings.setShowToolTip(showToolTipsCB.isSelected());
        settings.setHighlightPointsOnMouseOver(highlightPointsCB.isSelected());
        settings.setXTickUnit(getXTickUnit());
        settings.setYTickUnit(getYTickUnit());
        settings.setXAxisStart(getXAxisStartFld());
        settings.setXAxisEnd(getXAxisEndFld());
        settings.setYAxisStart(getYAxisStartFld());
        settings.setYAxisEnd(getYAxisEndFld());
        settings.setXAxisInverted(getTickSpecificationPanel().isXAxisInverted());
        settings.setYAxisInverted(getTickSpecificationPanel().isYAxisInverted());
        settings.setXAxisLogScale(getTickSpecificationPanel().isXAxisLogScale());
        settings.setYAxisLogScale(getTickSpecificationPanel().isYAxisLogScale());
        settings.setMaximumRowsLimit(getMaximumRowsLimit());
        settings.setBorder(getWidgetBorder());
        // The base class fills its share after every scatter-specific value is set.
        super.fillSettings(settings);
    }

    /**
     * Starts from a new ScatterPlotWidget when there are no original settings, otherwise from
     * copy() of the original's forms model. The widget is bound to the schema of the entity
     * selected in the entity combo, so an entity must be selected when this runs.
     */
    @Override
    protected ScatterPlotSettings createNewSettings(ScatterPlotSettings originalSettings) {
        DFEntity entity = (DFEntity) getEntityCombo().getSelectedItem();
        ScatterPlotWidget widget = originalSettings == null ? new ScatterPlotWidget()
                : (ScatterPlotWidget) originalSettings.toFormsModel(null).copy();
        return new ScatterPlotSettings(widget, entity.getSchema());
    }

    /**
     * Wraps the localized text in html tags, so Swing components render it as HTML.
     */
    private static String getErrorMessage(String key) {
        return "<html>" + getMessage(key) + "</html>";
    }

    /**
     * Looks the key up in the bundle that belongs to this class.
     */
    private static String getMessage(String key) {
        return NbBundle.getMessage(ScatterPlotCustomizer.class, key);
    }

    @Override
    protected JComboBox getEntityCombo() {
        return entityCombo;
    }

    /**
     * Color panel.
     */
    private static final class ColorPanel extends PropertyDisplayPanel<Color> {

        /**
         * Fixes the panel's value type to Color, which changeColor relies on when it casts the
         * editor's result.
         */
        private ColorPanel() {
            super(Color.class);
        }
    }
}
