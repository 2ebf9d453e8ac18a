/*
 * Builds and drives the Swing editor for a histogram chart's settings, split into a main tab
 * (entity, bound numeric field, category field, axis labels, bin and tick settings) and a details
 * tab (row limit, border, widget name). Settings come in through setChartSettings, which copies
 * each value into a widget. fillSettings later reads the widgets back into a settings object, and
 * createNewSettings builds that object from the selected entity's schema. While the panel is
 * displayed, edits to the numeric fields fire a "valid" property change, and checkForm reports the
 * first rule that fails. When neither a bin count nor a step is given, the bin count is computed
 * from the view and the bound field's entity and shown as auto text.
 */
package com.im.ijc.widgets.chart.histogram;

import com.chemaxon.ijc.form.api.HistogramWidget;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFView;
import com.im.ijc.widgets.chart.ChartUtils;
import com.im.ijc.widgets.chart.CustomizerPanel;
import com.im.ijc.widgets.chart.TickSpecificationPanel;
import com.im.ijc.widgets.common.JComboBoxes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Subclass of CustomizerPanel typed to HistogramSettings; it supplies its own tab pane, border
 * field and entity combo through the overridden getters, and extends the setChartSettings and
 * fillSettings round trip with the histogram-specific fields before delegating to super.
 */
public final class HistogramCustomizer extends CustomizerPanel<HistogramSettings> {

    private DFView view;

    /**
     * Swing components created and laid out in initComponents; every one is null until that method
     * runs, so nothing may touch them before it.
     */
    private JPanel binSpecificationPanel;
    private JButton borderButton;
    private JTextField borderFld;
    private JLabel borderLbl;
    private JComboBox boundFieldCombo;
    private JLabel boundFieldLbl;
    private JComboBox categoryFieldCombo;
    private JLabel categoryFieldLbl;
    private JPanel detailsPanel;
    private JComboBox entityCombo;
    private JLabel entityLbl;
    private JPanel mainPanel;
    private JTextField maxRowsLimitFld;
    private JLabel maxRowsLimitLbl;
    private JTextField nOfBinsFld;
    private JLabel nOfBinsLbl;
    private JTextField startValFld;
    private JLabel startValLbl;
    private JTextField stepFld;
    private JLabel stepLbl;
    private JTabbedPane tabbedPane;
    /**
     * Declared as JPanel but always holds a TickSpecificationPanel; getTickSpecificationPanel
     * casts it back to reach the tick-specific API.
     */
    private JPanel tickSpecificationPanel;
    private JTextField widgetName;
    private JLabel widgetNameLbl;
    private JTextField xAxisFld;
    private JLabel xAxisLbl;
    private JTextField yAxisFld;
    private JLabel yAxisLbl;

    @SuppressWarnings(value = "unchecked")
    public HistogramCustomizer() {
        // Must run first because every following statement dereferences a component that
        // initComponents creates.
        initComponents();

        provideAutoTextFocusCapability(nOfBinsFld, startValFld, stepFld);
        // Put into histogram mode once, before any settings are loaded, so the tick panel's fields
        // are set up for this chart type.
        getTickSpecificationPanel().switchToHistogramMode();

        // Default y-axis label taken from the resource bundle; setChartSettings overwrites it with
        // the stored label when settings are loaded later.
        yAxisFld.setText(
                NbBundle.getMessage(HistogramCustomizer.class, "HistogramCustomizer.count"));
        setEntityRenderer(entityCombo);
        setFieldRenderer(boundFieldCombo, categoryFieldCombo);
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
        super.setFields(fields);
        // Category choices come from the group fields of the given list, with ids and foreign keys
        // moved to the end; super.setFields runs first so the base class has its own state before
        // this combo is refilled.
        JComboBoxes.setItems(categoryFieldCombo, moveIdsAndFksToEnd(getGroupFields(fields)), true);
        // Selects the first entry so a category is chosen by default after every refill.
        categoryFieldCombo.setSelectedIndex(0);
    }

    @Override
    protected void setNumericFields(List<? extends DFField> fields) {
        // The bound-field combo gets the numeric fields, ids and foreign keys last; super is not
        // called here.
        setItems(boundFieldCombo, moveIdsAndFksToEnd(fields));
        //sets the default x axis label from the selected bound field
        boundFieldComboActionPerformed(null);
    }

    @Override
    public void addNotify() {
        // Runs each time the panel is added to a displayable hierarchy, after super.addNotify has
        // done the standard Swing work.
        super.addNotify();
        // One listener is shared by all validated text fields; any insert, remove or change in
        // their documents asks observers to re-run validation.
        DocumentAdapter validityListener = new DocumentAdapter() {

            @Override
            public void change(DocumentEvent e) {
                // Old and new values are both null, and Component.firePropertyChange only
                // suppresses an event when both are non-null and equal, so this always fires.
                firePropertyChange("valid", null, null);
            }

        };
        // Only the fields that checkForm validates are watched; axis labels and the widget name
        // are not, since no rule depends on them.
        for (JTextField textField : Arrays.asList(nOfBinsFld, stepFld, startValFld,
                maxRowsLimitFld)) {
            textField.getDocument().addDocumentListener(validityListener);
        }

        // The tick panel decides which of its fields need validation; their edits trigger the same
        // "valid" event.
        for (JTextField textField : getTickSpecificationPanel().getFieldsForValidation()) {
            textField.getDocument().addDocumentListener(validityListener);
        }
    }

    @Override
    protected String checkForm() {
        // A bin count or a step must be given: for example, with both fields blank or still
        // holding auto text, the first message is returned even if the other fields are fine.
        if (isAutoTextOrEmpty(nOfBinsFld) && isAutoTextOrEmpty(stepFld)) {
            return getMessage(
                    "HistogramCustomizer.nOfBinsOrStep.check");
        } else if (!isAutoTextOrValidInteger(nOfBinsFld)) {
            return getMessage(
                    "HistogramCustomizer.nOfBins.check");
        } else if (!isAutoTextOrValidNumber(stepFld)) {
            return getMessage(
                    "HistogramCustomizer.step.check");
        } else if (!isAutoTextOrValidNumber(startValFld)) {
            return getMessage(
                    "HistogramCustomizer.startValue.check");
        } else if (!UIUtilities.isValidPositiveInteger(maxRowsLimitFld)) {
            return getMessage(
                    "HistogramCustomizer.rowsLimit.check");
        } else {
            return getTickSpecificationPanel().checkForm();
        }
    }

    /**
     * Looks up messages in the bundle next to this class, the same bundle the labels use.
     */
    private static String getMessage(String key) {
        return NbBundle.getMessage(HistogramCustomizer.class, key);
    }

    /**
     * Package-level accessors that read the current widget values; fillSettings stores whatever
     * they return, including null.
     */
    String getXAxisLabel() {
        return trimmedText(xAxisFld);
    }

    String getYAxisLabel() {
        return trimmedText(yAxisFld);
    }

    DFField getBoundField() {
        return getComboField(boundFieldCombo);
    }

    DFField getCategoryField() {
        return getComboField(categoryFieldCombo);
    }

    /**
     * Parsed by UIUtilities; fillSettings passes the result through unchanged, so an unparseable
     * or empty field reaches the settings as whatever the helper returns.
     */
    Integer getNumberOfBins() {
        return UIUtilities.getIntegerOrNull(nOfBinsFld);
    }

    Double getStartValue() {
        return UIUtilities.getDoubleOrNull(startValFld);
    }

    /**
     * Step and bin count are alternatives; entityComboActionPerformed checks this value to decide
     * whether the bin count should be recomputed.
     */
    Double getStep() {
        return UIUtilities.getDoubleOrNull(stepFld);
    }

    Double getYTickUnit() {
        return getTickSpecificationPanel().getYTickUnit();
    }

    /**
     * Despite the name, returns the parsed Double from the tick panel, not a field; the same holds
     * for getYAxisEndFld.
     */
    Double getYAxisStartFld() {
        return getTickSpecificationPanel().getYAxisStartFld();
    }

    Double getYAxisEndFld() {
        return getTickSpecificationPanel().getYAxisEndFld();
    }

    Integer getMaximumRowsLimit() {
        return UIUtilities.getIntegerOrNull(maxRowsLimitFld);
    }

    @SuppressWarnings(value = "unchecked")
    private void initComponents() {

        tabbedPane = new JTabbedPane();
        mainPanel = new JPanel();
        entityLbl = new JLabel();
        entityCombo = new JComboBox();
        boundFieldLbl = new JLabel();
        boundFieldCombo = new JComboBox();
        xAxisLbl = new JLabel();
        xAxisFld = new JTextField();
        yAxisLbl = new JLabel();
        yAxisFld = new JTextField();
        binSpecificationPanel = new JPanel();
        nOfBinsFld = new JTextField();
        nOfBinsLbl = new JLabel();
        stepLbl = new JLabel();
        stepFld = new JTextField();
        startValLbl = new JLabel();
        startValFld = new JTextField();
        tickSpecificationPanel = new TickSpecificationPanel();
        categoryFieldLbl = new JLabel();
        categoryFieldCombo = new JComboBox();
        detailsPanel = new JPanel();
        maxRowsLimitLbl = new JLabel();
        maxRowsLimitFld = new JTextField();
        borderLbl = new JLabel();
        borderFld = new JTextField();
        borderButton = new JButton();
        widgetName = new JTextField();
        widgetNameLbl = new JLabel();

        // setLabelFor ties the label's mnemonic to the combo, so pressing it moves focus to the
        // entity combo.
        entityLbl.setLabelFor(entityCombo);
        Mnemonics.setLocalizedText(entityLbl,
                NbBundle.getMessage(HistogramCustomizer.class, "HistogramCustomizer.entityLbl.text"));

        // Entity changes go through entityComboActionPerformed, which may recompute the automatic
        // bin count.
        entityCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                entityComboActionPerformed(evt);
            }

        });

        boundFieldLbl.setLabelFor(boundFieldCombo);
        Mnemonics.setLocalizedText(boundFieldLbl, NbBundle.getMessage(HistogramCustomizer.class,
                "HistogramCustomizer.boundFieldLbl.text"));

        // Every bound-field selection change rewrites the x-axis label with the field name,
        // replacing text typed by the user.
        boundFieldCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                boundFieldComboActionPerformed(evt);
            }

        });

        xAxisLbl.setLabelFor(xAxisFld);
        Mnemonics.setLocalizedText(xAxisLbl,
                NbBundle.getMessage(HistogramCustomizer.class, "HistogramCustomizer.xAxisLbl.text"));

        yAxisLbl.setLabelFor(yAxisFld);
        Mnemonics.setLocalizedText(yAxisLbl,
                NbBundle.getMessage(HistogramCustomizer.class, "HistogramCustomizer.yAxisLbl.text"));

        // Groups the bin count, step and start value under a titled border inside the main tab.
        binSpecificationPanel.setBorder(
                BorderFactory.createTitledBorder(
                NbBundle.getMessage(HistogramCustomizer.class, "HistogramCustomizer.histogram.specification")));

        nOfBinsLbl.setLabelFor(nOfBinsFld);
        Mnemonics.setLocalizedText(nOfBinsLbl, NbBundle.getMessage(HistogramCustomizer.class,
                "HistogramCustomizer.nOfBinsLbl.text"));

        stepLbl.setLabelFor(stepFld);
        Mnemonics.setLocalizedText(stepLbl,
                NbBundle.getMessage(HistogramCustomizer.class, "HistogramCustomizer.stepLbl.text"));

        startValLbl.setLabelFor(startValFld);
        Mnemonics.setLocalizedText(startValLbl, NbBundle.getMessage(HistogramCustomizer.class,
                "HistogramCustomizer.startValLbl.text"));

        // Two columns: labels on the left, fields on the right after an unrelated-size gap; each
        // field prefers 146 pixels and may grow without limit.
        GroupLayout binSpecificationPanelLayout = new GroupLayout(binSpecificationPanel);
        binSpecificationPanel.setLayout(binSpecificationPanelLayout);
        binSpecificationPanelLayout.setHorizontalGroup(
                binSpecificationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(binSpecificationPanelLayout.createSequentialGroup().addContainerGap()
                        .addGroup(
                                binSpecificationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(nOfBinsLbl).addComponent(stepLbl)
                                        .addComponent(startValLbl)
                        ).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(
                                binSpecificationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(startValFld, GroupLayout.DEFAULT_SIZE,
                                                146, Short.MAX_VALUE)
                                        .addComponent(stepFld, GroupLayout.DEFAULT_SIZE, 146,
                                                Short.MAX_VALUE)
                                        .addComponent(nOfBinsFld, GroupLayout.Alignment.TRAILING,
                                                GroupLayout.DEFAULT_SIZE, 146, Short.MAX_VALUE)
                        ).addContainerGap())
        );
        // One baseline-aligned row per label and field pair, in the order bin count, step, start
        // value; the trailing container gap absorbs extra height.
        binSpecificationPanelLayout.setVerticalGroup(
                binSpecificationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(binSpecificationPanelLayout.createSequentialGroup().addContainerGap()
                        .addGroup(
                                binSpecificationPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(nOfBinsLbl).addComponent(nOfBinsFld,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                        ).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                binSpecificationPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(stepLbl)
                                        .addComponent(stepFld,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                        ).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                binSpecificationPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(startValLbl)
                                        .addComponent(startValFld,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                        ).addContainerGap(GroupLayout.DEFAULT_SIZE,
                                Short.MAX_VALUE))
        );

        Mnemonics.setLocalizedText(categoryFieldLbl,
                NbBundle.getMessage(HistogramCustomizer.class, "HistogramCustomizer.categoryFieldLbl.text")); // NOI18N

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // Label column and control column are separated by a fixed 33-pixel gap; controls prefer
        // 172 pixels, and the bin and tick panels span the full width beneath them.
        mainPanelLayout.setHorizontalGroup(
                mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(mainPanelLayout.createSequentialGroup().addContainerGap()
                        .addGroup(
                                mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(binSpecificationPanel,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addComponent(tickSpecificationPanel,
                                                GroupLayout.DEFAULT_SIZE, 310,
                                                Short.MAX_VALUE)
                                        .addGroup(mainPanelLayout.createSequentialGroup()
                                                .addGroup(
                                                        mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addGroup(
                                                                        mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING,
                                                                                false)
                                                                                .addComponent(
                                                                                        boundFieldLbl,
                                                                                        GroupLayout.DEFAULT_SIZE,
                                                                                        GroupLayout.DEFAULT_SIZE,
                                                                                        Short.MAX_VALUE)
                                                                                .addComponent(entityLbl)
                                                                ).addComponent(categoryFieldLbl)
                                                                .addComponent(yAxisLbl)
                                                                .addComponent(xAxisLbl)
                                                ).addGap(33, 33, 33)
                                                .addGroup(
                                                        mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(xAxisFld,
                                                                        GroupLayout.Alignment.TRAILING,
                                                                        GroupLayout.DEFAULT_SIZE,
                                                                        172, Short.MAX_VALUE)
                                                                .addComponent(categoryFieldCombo,
                                                                        0,
                                                                        172, Short.MAX_VALUE)
                                                                .addComponent(entityCombo,
                                                                        GroupLayout.Alignment.TRAILING,
                                                                        0,
                                                                        172, Short.MAX_VALUE)
                                                                .addComponent(boundFieldCombo,
                                                                        GroupLayout.Alignment.TRAILING,
                                                                        0,
                                                                        172, Short.MAX_VALUE)
                                                                .addComponent(yAxisFld,
                                                                        GroupLayout.Alignment.TRAILING,
                                                                        GroupLayout.DEFAULT_SIZE,
                                                                        172, Short.MAX_VALUE)
                                                        )
                                        ))
                        .addContainerGap())
        );
        // Rows from top to bottom: entity, bound field, category, x label, y label, then an
        // 18-pixel gap before the bin panel and the tick panel; the final gap is at least 17
        // pixels and may stretch.
        mainPanelLayout.setVerticalGroup(
                mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(mainPanelLayout.createSequentialGroup().addGap(8, 8, 8)
                        .addGroup(
                                mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(entityLbl).addComponent(entityCombo,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                        ).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(boundFieldLbl).addComponent(boundFieldCombo,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                        ).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(categoryFieldLbl)
                                        .addComponent(categoryFieldCombo,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(xAxisLbl)
                                        .addComponent(xAxisFld,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(yAxisLbl)
                                        .addComponent(yAxisFld,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                        )
                        .addGap(18, 18, 18)
                        .addComponent(binSpecificationPanel,
                                GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tickSpecificationPanel, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(17, Short.MAX_VALUE))
        );
        // The main panel becomes the first tab, so it is the one shown when the customizer opens.
        tabbedPane.addTab(NbBundle.getMessage(HistogramCustomizer.class,
                "HistogramCustomizer.mainPanel.TabConstraints.tabTitle"), mainPanel);
        Mnemonics.setLocalizedText(maxRowsLimitLbl,
                NbBundle.getMessage(HistogramCustomizer.class, "HistogramCustomizer.maxRowsLimitLbl.text")); // NOI18N

        Mnemonics.setLocalizedText(borderLbl,
                NbBundle.getMessage(HistogramCustomizer.class, "HistogramCustomizer.borderLbl.text")); // NOI18N

        // Read-only; its text changes only through borderButtonActionPerformed, which shows the
        // border chosen in the border customizer.
        borderFld.setEditable(false);

        Mnemonics.setLocalizedText(borderButton,
                NbBundle.getMessage(HistogramCustomizer.class, "HistogramCustomizer.borderButton.text")); // NOI18N

        // Clicking the button opens the border customizer and then refreshes the read-only field.
        borderButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                borderButtonActionPerformed(evt);
            }
        });

        widgetNameLbl.setLabelFor(widgetName);
        Mnemonics.setLocalizedText(widgetNameLbl,
                NbBundle.getMessage(HistogramCustomizer.class, "HistogramCustomizer.widgetNameLbl.text")); // NOI18N

        GroupLayout detailsPanelLayout = new GroupLayout(detailsPanel);
        detailsPanel.setLayout(detailsPanelLayout);
        // Row limit and border share one label column; the border row puts the field and its
        // button side by side, and the widget name row spans the full width below.
        detailsPanelLayout.setHorizontalGroup(
                detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(detailsPanelLayout.createSequentialGroup().addContainerGap()
                        .addGroup(
                                detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(
                                                detailsPanelLayout.createSequentialGroup()
                                                        .addGroup(
                                                                detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING,
                                                                        false)
                                                                        .addComponent(borderLbl,
                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                Short.MAX_VALUE)
                                                                        .addComponent(
                                                                                maxRowsLimitLbl,
                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                Short.MAX_VALUE)
                                                        ).addPreferredGap(
                                                        LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(
                                                                detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(
                                                                                maxRowsLimitFld,
                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                217,
                                                                                Short.MAX_VALUE)
                                                                        .addGroup(
                                                                                GroupLayout.Alignment.TRAILING,
                                                                                detailsPanelLayout.createSequentialGroup()
                                                                                        .addComponent(
                                                                                                borderFld,
                                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                                175,
                                                                                                Short.MAX_VALUE)
                                                                                        .addPreferredGap(
                                                                                        LayoutStyle.ComponentPlacement.RELATED)
                                                                                        .addComponent(
                                                                                                borderButton)
                                                                        )
                                                        )
                                        )
                                        .addGroup(
                                                GroupLayout.Alignment.TRAILING,
                                                detailsPanelLayout.createSequentialGroup()
                                                        .addComponent(widgetNameLbl,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                Short.MAX_VALUE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(widgetName,
                                                                GroupLayout.DEFAULT_SIZE, 238,
                                                                Short.MAX_VALUE)
                                        )
                        )
                        .addContainerGap())
        );
        // Rows: row limit, border with its button, widget name; a trailing gap of at least 223
        // pixels keeps the rows at the top of the tab.
        detailsPanelLayout.setVerticalGroup(
                detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(detailsPanelLayout.createSequentialGroup().addContainerGap()
                        .addGroup(
                                detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(maxRowsLimitLbl)
                                        .addComponent(maxRowsLimitFld,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(borderLbl)
                                        .addComponent(borderFld,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addComponent(borderButton)
                        ).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(widgetName, GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addComponent(widgetNameLbl)
                        )
                        .addContainerGap(223, Short.MAX_VALUE))
        );

        // Details become the second tab, after the main settings.
        tabbedPane.addTab(NbBundle.getMessage(HistogramCustomizer.class,
                "HistogramCustomizer.detailsPanel.TabConstraints.tabTitle"), detailsPanel);

        // The customizer itself holds only the tab pane, which prefers a width of 335 pixels and
        // fills all available height.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(
                tabbedPane, GroupLayout.DEFAULT_SIZE, 335,
                Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(
                tabbedPane)
        );
    }

    /**
     * The event is never read, which lets setNumericFields call this with null.
     */
    private void boundFieldComboActionPerformed(ActionEvent evt) {
        // If the combo has no selection, getBoundField returns nothing to name and this line
        // fails.
        xAxisFld.setText(getBoundField().getName());
    }

    private void entityComboActionPerformed(ActionEvent evt) {
        // Calls the base class's no-argument handler first, so the base's entity handling is done
        // before the bin count is recomputed.
        entityComboActionPerformed();
        // With a step given, binning follows the step and the bin count is left alone; with the
        // step blank, for example after picking another entity, the bin count is recomputed for
        // the new data and shown as auto text.
        if (getStep() == null) {
            setAutoTextChecked(nOfBinsFld, computeNumberOfBins());
        }
    }

    private void borderButtonActionPerformed(ActionEvent evt) {
        // The border is chosen in a separate customizer; the read-only field is then refreshed
        // from the resulting widget border's text form.
        changeBorderViaCustomizer();
        borderFld.setText(getWidgetBorder().getAsText());
    }

    TickSpecificationPanel getTickSpecificationPanel() {
        // Safe to cast because initComponents always assigns a TickSpecificationPanel to this
        // field.
        return (TickSpecificationPanel) tickSpecificationPanel;
    }

    @Override
    protected void setChartSettings(HistogramSettings hSettings) {
        // The bound field must be selected before computeNumberOfBins runs below, because that
        // computation reads the selected field's entity.
        setSelectedItem(boundFieldCombo, hSettings.getBoundField());
        setSelectedItem(categoryFieldCombo, hSettings.getCategoryField());
        setWidgetBorder(hSettings.getBorder());
        // If selecting the bound field above fires its listener and rewrites the x label, setting
        // the stored label afterwards restores it.
        setTextChecked(xAxisFld, hSettings.getXAxisLabel());
        setTextChecked(yAxisFld, hSettings.getYAxisLabel());
        Integer numberOfBins = hSettings.getNumberOfBins();
        Double step = hSettings.getStep();
        // Only when both are missing is a bin count computed. For example, with bins null and step
        // 0.5, the bins field gets null and the step field gets 0.5. With both null, the bins
        // field gets the computed ideal count and the step stays empty.
        if (numberOfBins == null && step == null) {
            numberOfBins = computeNumberOfBins();
        }
        setAutoTextChecked(nOfBinsFld, numberOfBins);
        setAutoTextChecked(startValFld, hSettings.getStartValue());
        setAutoTextChecked(stepFld, step);
        getTickSpecificationPanel().setYTickUnit(hSettings.getYTickUnit());
        getTickSpecificationPanel().setYAxisStart(hSettings.getYAxisStart());
        getTickSpecificationPanel().setYAxisEnd(hSettings.getYAxisEnd());
        // The row limit and the widget name are set as plain text, without the auto-text handling
        // the bin fields use.
        setTextChecked(maxRowsLimitFld, hSettings.getMaximumRowsLimit());
        setTextChecked(widgetName, hSettings.getName());
        super.setChartSettings(hSettings);
    }

    @Override
    protected void fillSettings(HistogramSettings settings) {
        // A blank name field leaves the settings' existing name untouched; a non-blank name is
        // stored untrimmed, unlike the axis labels.
        if (widgetName.getText().length() > 0) {
            settings.setName(widgetName.getText());
        }
        settings.setXAxisLabel(getXAxisLabel());
        settings.setYAxisLabel(getYAxisLabel());
        settings.setBoundField(getBoundField());
        settings.setCategoryField(getCategoryField());
        settings.setNumberOfBins(getNumberOfBins());
        settings.setStartValue(getStartValue());
        settings.setStep(getStep());
        settings.setYTickUnit(getYTickUnit());
        settings.setYAxisStart(getYAxisStartFld());
        settings.setYAxisEnd(getYAxisEndFld());
        settings.setMaximumRowsLimit(getMaximumRowsLimit());
        // The border comes from the value kept by the border customizer, not from the text of the
        // read-only field.
        settings.setBorder(getWidgetBorder());
        super.fillSettings(settings);
    }

    @Override
    protected HistogramSettings createNewSettings(HistogramSettings originalSettings) {
        // An entity must be selected; with no selection, entity is null and the getSchema call
        // below fails.
        DFEntity entity = (DFEntity) getEntityCombo().getSelectedItem();
        // Without original settings a fresh HistogramWidget is used; otherwise the original is
        // converted to its forms model and the result of copy() is wrapped, so changes go to that
        // object.
        HistogramWidget widget = originalSettings == null ? new HistogramWidget()
                : (HistogramWidget) originalSettings.toFormsModel(null).copy();
        return new HistogramSettings(widget, entity.getSchema());
    }

    @Override
    protected JComboBox getEntityCombo() {
        return entityCombo;
    }

    /**
     * Delegates to ChartUtils with the current view and the selected bound field's entity, so a
     * bound field must be selected before this is called.
     */
    private Integer computeNumberOfBins() {
        return ChartUtils.computeIdealNumberOfBins(getView(),
                getBoundField().getEntity());
    }

}
