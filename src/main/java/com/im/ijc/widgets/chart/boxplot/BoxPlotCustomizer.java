/*
 * Swing customizer that edits box plot settings in two tabs. The main tab holds the entity, a
 * numeric value field, a category field, two axis label fields and an embedded tick specification
 * panel. The details tab holds a maximum row count, a read-only border text with a button, and the
 * widget name. The base panel feeds field lists through setFields and setNumericFields, which
 * refill the combos and reset the matching axis label to the chosen field's name. setChartSettings
 * copies a settings object into the controls, fillSettings copies them back, and checkForm, re-run
 * on each edit of the watched text fields, reports the first problem as a message.
 */
package com.im.ijc.widgets.chart.boxplot;

import com.chemaxon.ijc.form.api.BoxPlotWidget;
import com.google.common.base.Objects;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.ijc.widgets.chart.CustomizerPanel;
import com.im.ijc.widgets.chart.NumberAxisSettings;
import com.im.ijc.widgets.chart.TickSpecificationPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Customizer Panel for {@link BoxPlot}.
 */
public final class BoxPlotCustomizer extends CustomizerPanel<BoxPlotSettings> {
    private JButton borderButton;
    /**
     * Not editable by the user: its text only changes through the border button and
     * setWidgetBorder.
     */
    private JTextField borderFld;
    private JLabel borderLbl;
    private JTextField categoryAxisFld;
    private JLabel categoryAxisLbl;
    private JComboBox categoryFieldCombo;
    private JLabel categoryFieldLbl;
    private JPanel detailsPanel;
    private JComboBox entityCombo;
    private JLabel entityLbl;
    private JPanel mainPanel;
    private JTextField maxRowsLimitFld;
    private JLabel maxRowsLimitLbl;
    private JTabbedPane tabbedPane;
    /**
     * Declared as a plain JPanel but always created as a TickSpecificationPanel;
     * getTickSpecificationPanel relies on that for its cast.
     */
    private JPanel tickSpecificationPanel;
    private JTextField valueAxisFld;
    private JLabel valueAxisLbl;
    private JComboBox valueFieldCombo;
    private JLabel valueFieldLbl;
    private JTextField widgetName;
    private JLabel widgetNameLbl;

    /**
     * The controls must exist before the following calls, which configure the tick panel and the
     * combos created by initComponents.
     */
    public BoxPlotCustomizer() {
        initComponents();
        getTickSpecificationPanel().switchToBoxPlotMode();
        setEntityRenderer(entityCombo);
        setFieldRenderer(valueFieldCombo, categoryFieldCombo);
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
        // The category combo is filled from getGroupFields(fields), reordered by
        // moveIdsAndFksToEnd, rather than from the full list that the base class receives.
        setItems(categoryFieldCombo, moveIdsAndFksToEnd(getGroupFields(fields)));

        // if both combos select the same field, select the second category field instead
        if(Objects.equal(valueFieldCombo.getSelectedItem(), categoryFieldCombo.getSelectedItem()) && categoryFieldCombo.getItemCount() > 1) {
            // The item-count check keeps index 1 in range. With a single candidate, a duplicate
            // selection is left as it is.
            categoryFieldCombo.setSelectedIndex(1);
        }
        // Called with null because the handler ignores its event. It sets the category axis label
        // to the name of the field now selected, or to an empty string when nothing is selected.
        categoryFieldComboActionPerformed(null);
    }

    @Override
    protected void setNumericFields(List<? extends DFField> fields) {
        List<? extends DFField> numFields = moveIdsAndFksToEnd(fields);
        // Only the numeric fields, reordered the same way, become value choices. The value axis
        // label is then refreshed to match the new selection.
        setItems(valueFieldCombo, numFields);
        valueFieldComboActionPerformed(null);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Add a listener that will call validation each time the document of any of the fields is changed.
        DocumentAdapter validityListener = new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                requestFormRevalidation();
            }
        };
        // The tick panel decides which of its own text fields take part in validation.
        addDocumentListener(validityListener, getTickSpecificationPanel().getFieldsForValidation());
        addDocumentListener(validityListener, maxRowsLimitFld);
        // Revalidates once right away, so the current contents are checked before the user edits
        // anything.
        requestFormRevalidation();
    }

    /**
     * Adds provided {@code docListener} to Document of each of the provided fields
     *
     * @param docListener to add
     * @param textComponents the fields for adding listener
     */
    private void addDocumentListener(DocumentListener docListener, JTextComponent... textComponents) {
        // With no components passed, the varargs array is empty and no listener is added.
        for (JTextComponent textComponent : textComponents) {
            textComponent.getDocument().addDocumentListener(docListener);
        }
    }
    
    @Override
    protected String checkForm() {
        // The row limit is checked first, so its message wins even when tick settings are also
        // wrong. Only when the row limit is a valid positive integer does the result come from the
        // tick panel's own check.
        if (!UIUtilities.isValidPositiveInteger(maxRowsLimitFld)) {
            return getMessage("BoxPlotCustomizer.rowsLimit.check");
        }
        return getTickSpecificationPanel().checkForm();
    }

    private static String getMessage(String key) {
        // Looks up the localized text for the key in this class's NbBundle resources.
        return NbBundle.getMessage(BoxPlotCustomizer.class, key);
    }

    /**
     * X Axis label getter
     *
     * @return label of X Axis.
     */
    String getXAxisLabel() {
        // fillSettings stores this text as the label of the value axis settings it builds.
        return trimmedText(valueAxisFld);
    }

    /**
     * Category Axis label getter
     *
     * @return label of Category Axis.
     */
    String getCategoryAxisLabel() {
        return trimmedText(categoryAxisFld);
    }

    DFField getValueField() {
        // Both field getters read the current combo selection. The combo action handlers turn a
        // null result into an empty axis label.
        return getComboField(valueFieldCombo);
    }
    
    DFField getCategoryField() {
        return getComboField(categoryFieldCombo);
    }

    /**
     * Y tick units' value getter
     *
     * @return unit for ticks on Y Axis.
     */
    Double getYTickUnit() {
        // The three tick getters only delegate to the embedded tick panel. fillSettings combines
        // their results into the value axis settings.
        return getTickSpecificationPanel().getYTickUnit();
    }

    /**
     * Y range start value getter
     *
     * @return the value, where Y Axis starts.
     */
    Double getYAxisStartFld() {
        return getTickSpecificationPanel().getYAxisStartFld();
    }

    /**
     * Y range end value getter
     *
     * @return the value, where Y Axis ends.
     */
    Double getYAxisEndFld() {
        return getTickSpecificationPanel().getYAxisEndFld();
    }

    /**
     * Creates every control, gives labels their localized mnemonic texts, routes combo and button
     * events to the handler methods below, and lays out the two tabs.
     */
    private void initComponents() {

        tabbedPane = new JTabbedPane();
        mainPanel = new JPanel();
        entityLbl = new JLabel();
        entityCombo = new JComboBox<>();
        valueFieldLbl = new JLabel();
        valueFieldCombo = new JComboBox<>();
        categoryFieldLbl = new JLabel();
        categoryFieldCombo = new JComboBox<>();
        valueAxisLbl = new JLabel();
        valueAxisFld = new JTextField();
        categoryAxisLbl = new JLabel();
        categoryAxisFld = new JTextField();
        // This is the only place that assigns the field, which keeps the cast in
        // getTickSpecificationPanel valid.
        tickSpecificationPanel = new TickSpecificationPanel();
        detailsPanel = new JPanel();
        maxRowsLimitLbl = new JLabel();
        maxRowsLimitFld = new JTextField();
        borderLbl = new JLabel();
        borderFld = new JTextField();
        borderButton = new JButton();
        widgetName = new JTextField();
        widgetNameLbl = new JLabel();

        entityLbl.setLabelFor(entityCombo);
        Mnemonics.setLocalizedText(entityLbl, NbBundle.getMessage(BoxPlotCustomizer.class, "BoxPlotCustomizer.entityLbl.text")); // NOI18N
        // The entity handler only forwards to the base class's no-argument
        // entityComboActionPerformed.
        entityCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                entityComboActionPerformed(evt);
            }
        });

        valueFieldLbl.setLabelFor(valueFieldCombo);
        Mnemonics.setLocalizedText(valueFieldLbl, NbBundle.getMessage(BoxPlotCustomizer.class, "BoxPlotCustomizer.valueFieldLbl.text")); // NOI18N
        // Any value selection change, including one made from code through setSelectedIndex or
        // setSelectedItem, overwrites the value axis label with the field's name.
        valueFieldCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                valueFieldComboActionPerformed(evt);
            }
        });

        categoryFieldLbl.setLabelFor(categoryFieldCombo);
        Mnemonics.setLocalizedText(categoryFieldLbl, NbBundle.getMessage(BoxPlotCustomizer.class, "BoxPlotCustomizer.categoryFieldLbl.text")); // NOI18N
        // Category selection changes overwrite the category axis label in the same way.
        categoryFieldCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                categoryFieldComboActionPerformed(evt);
            }
        });

        valueAxisLbl.setLabelFor(valueAxisFld);
        Mnemonics.setLocalizedText(valueAxisLbl, NbBundle.getMessage(BoxPlotCustomizer.class, "BoxPlotCustomizer.valueAxisLbl.text")); // NOI18N

        categoryAxisLbl.setLabelFor(categoryAxisFld);
        Mnemonics.setLocalizedText(categoryAxisLbl, NbBundle.getMessage(BoxPlotCustomizer.class, "BoxPlotCustomizer.categoryAxisLbl.text")); // NOI18N

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tickSpecificationPanel, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
                        .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(categoryAxisLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(categoryFieldLbl, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(valueAxisLbl, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(entityLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(valueFieldLbl, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(valueFieldCombo, 0, 223, Short.MAX_VALUE)
                            .addComponent(entityCombo, 0, 223, Short.MAX_VALUE)
                            .addComponent(categoryFieldCombo, 0, 223, Short.MAX_VALUE)
                            .addComponent(valueAxisFld, GroupLayout.DEFAULT_SIZE, 223, Short.MAX_VALUE)
                            .addComponent(categoryAxisFld, GroupLayout.DEFAULT_SIZE, 223, Short.MAX_VALUE))))
                .addContainerGap())
        );
        // Rows run entity, value field, category field, value axis label, category axis label,
        // then the tick panel. The trailing gap prefers 309 pixels and can grow, so extra height
        // ends up below the controls.
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(entityLbl)
                    .addComponent(entityCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(valueFieldLbl)
                    .addComponent(valueFieldCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(categoryFieldLbl)
                    .addComponent(categoryFieldCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(valueAxisLbl)
                    .addComponent(valueAxisFld, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(categoryAxisLbl)
                    .addComponent(categoryAxisFld, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(tickSpecificationPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(309, Short.MAX_VALUE))
        );

        // Added first, so the main tab is the one shown when the customizer opens.
        tabbedPane.addTab(NbBundle.getMessage(BoxPlotCustomizer.class, "BoxPlotCustomizer.mainPanel.TabConstraints.tabTitle"), mainPanel); // NOI18N

        Mnemonics.setLocalizedText(maxRowsLimitLbl, NbBundle.getMessage(BoxPlotCustomizer.class, "BoxPlotCustomizer.maxRowsLimitLbl.text")); // NOI18N

        Mnemonics.setLocalizedText(borderLbl, NbBundle.getMessage(BoxPlotCustomizer.class, "BoxPlotCustomizer.borderLbl.text")); // NOI18N

        // Kept read-only so the border is only changed through the button.
        borderFld.setEditable(false);

        Mnemonics.setLocalizedText(borderButton, NbBundle.getMessage(BoxPlotCustomizer.class, "BoxPlotCustomizer.borderButton.text")); // NOI18N
        // The click is passed to changeBorderViaCustomizer in the base class.
        borderButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                borderButtonActionPerformed(evt);
            }
        });

        widgetNameLbl.setLabelFor(widgetName);
        Mnemonics.setLocalizedText(widgetNameLbl, NbBundle.getMessage(BoxPlotCustomizer.class, "BoxPlotCustomizer.widgetNameLbl.text")); // NOI18N

        GroupLayout detailsPanelLayout = new GroupLayout(detailsPanel);
        detailsPanel.setLayout(detailsPanelLayout);
        // The false argument makes the label column for row limit and border non-resizable, so it
        // keeps its preferred width. The widget name row has its own label and field pair aligned
        // to the trailing edge.
        detailsPanelLayout.setHorizontalGroup(
            detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(detailsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(detailsPanelLayout.createSequentialGroup()
                        .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(maxRowsLimitLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(borderLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(detailsPanelLayout.createSequentialGroup()
                                .addComponent(borderFld, GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(borderButton))
                            .addComponent(maxRowsLimitFld)))
                    .addGroup(GroupLayout.Alignment.TRAILING, detailsPanelLayout.createSequentialGroup()
                        .addComponent(widgetNameLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(widgetName, GroupLayout.DEFAULT_SIZE, 305, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Rows run row limit, border with its button, then widget name. The final gap prefers 385
        // pixels and absorbs extra height.
        detailsPanelLayout.setVerticalGroup(
            detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(detailsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(maxRowsLimitLbl)
                    .addComponent(maxRowsLimitFld, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(borderLbl)
                    .addComponent(borderFld, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(borderButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(widgetName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(widgetNameLbl))
                .addContainerGap(385, Short.MAX_VALUE))
        );

        tabbedPane.addTab(NbBundle.getMessage(BoxPlotCustomizer.class, "BoxPlotCustomizer.detailsPanel.TabConstraints.tabTitle"), detailsPanel); // NOI18N

        // The customizer itself contains only the tabbed pane, which fills the width with a
        // preferred 401 pixels.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 401, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(tabbedPane)
        );
    }

    private void valueFieldComboActionPerformed(ActionEvent evt) {
        // A null selection gives an empty label rather than calling getName on null.
        DFField valueField = getValueField();
        valueAxisFld.setText(valueField == null ? "" : valueField.getName());
    }

    private void categoryFieldComboActionPerformed(ActionEvent evt) {
        DFField categoryField = getCategoryField();
        categoryAxisFld.setText(categoryField == null ? "" : categoryField.getName());
    }

    private void entityComboActionPerformed(ActionEvent evt) {
        // The event argument is not needed by the base class handler.
        entityComboActionPerformed();
    }

    private void borderButtonActionPerformed(ActionEvent evt) {
        changeBorderViaCustomizer();
    }

    TickSpecificationPanel getTickSpecificationPanel() {
        // The cast holds because initComponents assigns a TickSpecificationPanel to this field and
        // nothing else in the class reassigns it.
        return (TickSpecificationPanel) tickSpecificationPanel;
    }

    @Override
    protected void setChartSettings(BoxPlotSettings settings) {
        // The axis labels are set after the combos. If selecting a field rewrites the axis text
        // through the combo listeners, the stored labels then replace that default text.
        setSelectedItem(valueFieldCombo, settings.getValueField());
        setSelectedItem(categoryFieldCombo, settings.getCategoryField());
        setTextChecked(maxRowsLimitFld, settings.getMaximumRowsLimit());
        setTextChecked(widgetName, settings.getName());
        setWidgetBorder(settings.getBorder());
        setTextChecked(valueAxisFld, settings.getValueAxisLabel());
        setTextChecked(categoryAxisFld, settings.getCategoryAxisLabel());

        // The value axis start, end and tick unit are copied into the tick panel, which shows and
        // validates them.
        NumberAxisSettings vaSettings = settings.getValueAxisSettings();
        getTickSpecificationPanel().setYTickUnit(vaSettings.getTickUnit());
        getTickSpecificationPanel().setYAxisStart(vaSettings.getStart());
        getTickSpecificationPanel().setYAxisEnd(vaSettings.getEnd());

        // The subclass-specific controls are filled before the base class applies its own part of
        // the settings.
        super.setChartSettings(settings);
    }

    /**
     * Fills the given chart settings from the customizer components.
     */
    @Override
    protected void fillSettings(BoxPlotSettings settings) {
        // A new NumberAxisSettings is built on each call rather than editing the existing one. Its
        // label comes from the value axis text, while start, end and tick unit come from the tick
        // panel.
        NumberAxisSettings vaSettings = new NumberAxisSettings(getYAxisStartFld(), getYAxisEndFld(),getXAxisLabel(),getYTickUnit(), false, false);
        settings.setValueAxisSettings(vaSettings);
        
        // An empty name field leaves the settings' existing name untouched. The text is not
        // trimmed, so a name of only spaces has a length above 0 and is stored as it is.
        if (widgetName.getText().length() > 0) {
            settings.setName(widgetName.getText());
        }
        settings.setCategoryAxisLabel(getCategoryAxisLabel());
        settings.setValueField(getValueField());
        settings.setCategoryField(getCategoryField());
        // checkForm requires this field to hold a positive integer for the form to be valid.
        settings.setMaximumRowsLimit(UIUtilities.getIntegerOrNull(maxRowsLimitFld));
        settings.setBorder(getWidgetBorder());
        // The base class adds its own part after the box plot specific values are written.
        super.fillSettings(settings);
    }

    @Override
    protected BoxPlotSettings createNewSettings(BoxPlotSettings originalSettings) {
        // Expects an entity to be selected, since its schema is read directly for the new
        // settings.
        DFEntity entity = (DFEntity) getEntityCombo().getSelectedItem();
        // Create Widget, either from original one or new one
        BoxPlotWidget widget = originalSettings == null ? new BoxPlotWidget() : (BoxPlotWidget) originalSettings.toFormsModel(null).copy();
        return new BoxPlotSettings(widget, entity.getSchema());
    }

    @Override
    protected JComboBox getEntityCombo() {
        return entityCombo;
    }
}
