/*
 * Edits the settings of a radar chart widget in a two-tab Swing panel. The first tab picks the
 * entity and a legend field, and holds a table of chart axes: each row is a numeric field with
 * optional origin and maximum texts. The second tab holds the row limit, border, name, line width
 * and two display flags. Overridden CustomizerPanel hooks tie it into the settings cycle:
 * setFields and setNumericFields load the choices, setChartSettings copies stored settings into
 * the controls, checkForm validates them, and fillSettings writes them back into the
 * RadarChartSettings that createNewSettings builds. The table model is the shared state, and every
 * change to it requests form revalidation; setNumericFields has to run before rows are added with
 * the add button, because new rows and the cell editor draw on the list it stores.
 */
package com.im.ijc.widgets.chart.radar;

import com.chemaxon.ijc.form.api.RadarChartWidget;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.ui.Colors;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItems;
import com.im.ijc.widgets.chart.CustomizerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Keeps no settings object of its own: the controls and the table model are the only state between
 * setChartSettings and fillSettings.
 */
public final class RadarChartCustomizer extends CustomizerPanel<RadarChartSettings> {

    /**
     * Column indices into fieldsTableModel; they must match the order of the column names given to
     * the model in the constructor.
     */
    private static final int FIELDS_COL_NUMBER = 0;
    private static final int ORIGINS_COL_NUMBER = 1;
    private static final int MAX_VALUES_COL_NUMBER = 2;

    /**
     * Numeric fields offered in the field column editor and by the add button, in the order
     * produced by moveIdsAndFksToEnd; stays null until setNumericFields runs.
     */
    private List<? extends DFField> numericFields;

    /**
     * Rows hold a DFField in the field column and String or null in the origin and maximum
     * columns, since getOrigin and getMaxValue cast those cells to String.
     */
    private final DefaultTableModel fieldsTableModel;

    private JButton addFieldButton;
    private JButton borderButton;
    private JTextField borderFld;
    private JLabel borderLbl;
    private JPanel detailsPanel;
    private JComboBox entityCombo;
    private JLabel entityLbl;
    private JLabel fieldsLabel;
    private JTable fieldsTable;
    private JScrollPane fieldsTableSP;
    private JComboBox legendCombo;
    private JLabel legendLabel;
    private JLabel lineWidthLabel;
    private JSlider lineWidthSlider;
    private JTextField lineWidthText;
    private JPanel mainPanel;
    private JTextField maxRowsLimitFld;
    private JLabel maxRowsLimitLbl;
    private JButton removeFieldButton;
    private JCheckBox showAxesTicksCheckbox;
    private JTabbedPane tabbedPane;
    private JCheckBox webFilledCheckbox;
    private JTextField widgetName;
    private JLabel widgetNameLbl;

    /**
     * Creates new form RadarChartCustomizer.
     */
    public RadarChartCustomizer() {
        // Must come first, because every component used below is created inside initComponents.
        initComponents();

        // The selection listener added in initFieldsTable enables this button once a row is
        // selected.
        removeFieldButton.setEnabled(false);

        setEntityRenderer(entityCombo);

        setFieldRenderer(legendCombo);

        // Keeps the read-only text box and tooltip in step with the slider while it is dragged.
        lineWidthSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateLineWidthInfo();
            }
        });

        Object[] columnNames = {
                getMessage("RadarChartCustomizer.Table.Column.Field"),
                getMessage("RadarChartCustomizer.Table.Column.Origin"),
                getMessage("RadarChartCustomizer.Table.Column.Maximum")};
        fieldsTableModel = new DefaultTableModel(columnNames, 0);

        // Any added, removed or edited row triggers form revalidation, so checkForm sees each
        // table change.
        fieldsTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                requestFormRevalidation();
            }
        });

        // Runs after the model exists, because initFieldsTable installs it on the table.
        initFieldsTable();
    }

    @Override
    protected JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    private void initFieldsTable() {
        // Swing stops cell editing when the table loses focus, so text typed in a cell reaches the
        // model before the form reads or validates it.
        fieldsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        fieldsTable.setModel(fieldsTableModel);

        getColumn(ORIGINS_COL_NUMBER).setCellRenderer(new AutoDoubleValueTableCellRenderer());
        getColumn(MAX_VALUES_COL_NUMBER).setCellRenderer(new AutoDoubleValueTableCellRenderer());

        // Events with getValueIsAdjusting true are skipped so the button state changes once per
        // finished selection change.
        fieldsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    removeFieldButton.setEnabled(fieldsTable.getSelectedRowCount() > 0);
                }
            }
        });

        // Gives the field column half of the viewport's preferred width; the other two columns
        // share the rest.
        getColumn(FIELDS_COL_NUMBER).setPreferredWidth(
                fieldsTable.getPreferredScrollableViewportSize().width / 2);
    }

    /**
     * Returns null for a row added by addRow or for a null origin from settings; otherwise the
     * cell text.
     */
    private String getOrigin(int row) {
        return (String) fieldsTableModel.getValueAt(row, ORIGINS_COL_NUMBER);
    }

    private String getMaxValue(int row) {
        return (String) fieldsTableModel.getValueAt(row, MAX_VALUES_COL_NUMBER);
    }

    private TableColumn getColumn(int column) {
        return fieldsTable.getColumnModel().getColumn(column);
    }

    @Override
    protected JTextField getBorderField() {
        return borderFld;
    }

    @Override
    protected void setNumericFields(List<? extends DFField> fields) {
        // The reordered list is kept for the editor combo and addRow, while the renderer below is
        // filled from the list as passed in.
        numericFields = moveIdsAndFksToEnd(fields);

        // One FieldsComboBoxRenderer instance paints every cell of the field column by reselecting
        // the row's field before each paint.
        FieldsComboBoxRenderer fieldsRenderer = FieldsComboBoxRenderer.create();
        setItems(fieldsRenderer, fields);

        TableColumn fieldsColumn = getColumn(FIELDS_COL_NUMBER);
        fieldsColumn.setCellRenderer(fieldsRenderer);

        JComboBox fieldsCombo = createFieldsComboBox();

        // Rows take the combo's preferred height so the editor combo fits in a row without
        // clipping.
        fieldsTable.setRowHeight(fieldsCombo.getPreferredSize().height);

        fieldsColumn.setCellEditor(new DefaultCellEditor(fieldsCombo));
    }

    @Override
    protected void setFields(List<? extends DFField> fields) {
        super.setFields(fields);

        // The legend list keeps only fields whose class implements Comparable.
        setItems(legendCombo, getComparableFields(fields));

        // For a non-empty list, the legend defaults to the id field of the first field's entity;
        // setChartSettings can later replace it with the stored legend field.
        if (!fields.isEmpty()) {
            legendCombo.setSelectedItem(fields.get(0).getEntity().getIdField());
        }
    }

    /**
     * Rows whose field cell is still null are skipped, so the list can be shorter than the row
     * count and then no longer lines up by index with getOrigins and getMaxValues.
     */
    private List<? extends DFField> getFields() {
        List<DFField> fields = Lists.newArrayList();
        for (int i = 0; i < fieldsTableModel.getRowCount(); i++) {
            DFField field = (DFField) fieldsTableModel.getValueAt(i, FIELDS_COL_NUMBER);
            if (field != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    private List<Double> getOrigins() {
        List<Double> origins = Lists.newArrayList();
        for (int i = 0; i < fieldsTableModel.getRowCount(); i++) {
            String origin = getOrigin(i);
            // A null or empty cell, or the auto text, becomes a null origin, meaning auto. Other
            // text that is not a number throws NumberFormatException, and checkForm reports such
            // cells.
            origins.add(toAutoDouble(origin));
        }
        return origins;
    }

    private List<Double> getMaxValues() {
        List<Double> maxValues = Lists.newArrayList();
        for (int i = 0; i < fieldsTableModel.getRowCount(); i++) {
            String maxValue = getMaxValue(i);
            // The same rule as the origins applies: empty or auto text means a null maximum, and
            // other text must parse as a double.
            maxValues.add(toAutoDouble(maxValue));
        }
        return maxValues;
    }

    /**
     * Example: "2.5" gives 2.5, while null, "" and AUTO_TEXT give null.
     */
    private static Double toAutoDouble(String value) {
        return Strings.isNullOrEmpty(value) || value.equals(AUTO_TEXT) ? null : Double.valueOf(value);
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // Each edit of the rows-limit text fires a "valid" property change with null values, so
        // listeners re-query validity as the user types.
        DocumentAdapter validityListener = new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                firePropertyChange("valid", null, null);
            }
        };
        maxRowsLimitFld.getDocument().addDocumentListener(validityListener);
    }

    /**
     * Returns the first error message found, or null when the form is valid. Cell errors come
     * first, table rows in order, and in each row the origin error wins over the maximum error.
     */
    @Override
    protected String checkForm() {
        for (int row = 0; row < fieldsTableModel.getRowCount(); row++) {
            String origin = getOrigin(row);
            String maxValue = getMaxValue(row);
            // Both checks return null for acceptable text, so the inner firstNonNull yields the
            // maximum's error or "", and the outer one prefers the origin's error; "" means the
            // row is fine.
            String error = MoreObjects.firstNonNull(checkDouble(origin),
                    MoreObjects.firstNonNull(checkDouble(maxValue), ""));
            if (!error.isEmpty()) {
                return error;
            }
        }

        // Counts distinct fields, ignoring rows with no field: rows A, A, B give a set of 2 and
        // fail, while A, B, C pass.
        if (Sets.newHashSet(getFields()).size() < 3) {
            return getMessage("RadarChartCustomizer.at.least.three.fields");
        }

        if (!UIUtilities.isValidPositiveInteger(maxRowsLimitFld)) {
            return getMessage("RadarChartCustomizer.rowsLimit.check");
        }

        return null;
    }

    /**
     * A null cell counts as valid auto, and any other text must be the auto text or a number; the
     * message includes the offending text.
     */
    private String checkDouble(String value) {
        return value == null || isAutoTextOrValidNumber(value)
                ? null
                : getMessage("RadarChartCustomizer.not.number.check", value);
    }

    /**
     * Returns maximum row limit for this widget.
     *
     * @return maximum row limit for this widget
     */
    Integer getMaximumRowsLimit() {
        return UIUtilities.getIntegerOrNull(maxRowsLimitFld);
    }

    /**
     * Returns chart legend field.
     *
     * @return chart legend field
     */
    DFField getLegendField() {
        // Reads the model's selection directly; it is null when nothing is selected, for example
        // while the combo is empty.
        return (DFField) legendCombo.getModel().getSelectedItem();
    }

    private float getLineWidth() {
        // The slider runs from 0 to 50 in tenths, so a value of 15 gives a width of 1.5 and the
        // maximum gives 5.0.
        return lineWidthSlider.getValue() / 10f;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        tabbedPane = new JTabbedPane();
        mainPanel = new JPanel();
        entityLbl = new JLabel();
        entityCombo = new JComboBox();
        fieldsLabel = new JLabel();
        fieldsTableSP = new JScrollPane();
        fieldsTable = new JTable();
        legendLabel = new JLabel();
        legendCombo = new JComboBox();
        addFieldButton = new JButton();
        removeFieldButton = new JButton();
        detailsPanel = new JPanel();
        maxRowsLimitLbl = new JLabel();
        maxRowsLimitFld = new JTextField();
        borderLbl = new JLabel();
        borderFld = new JTextField();
        borderButton = new JButton();
        lineWidthLabel = new JLabel();
        lineWidthSlider = new JSlider();
        lineWidthText = new JTextField();
        webFilledCheckbox = new JCheckBox();
        showAxesTicksCheckbox = new JCheckBox();
        widgetName = new JTextField();
        widgetNameLbl = new JLabel();

        setMinimumSize(new Dimension(540, 350));

        entityLbl.setLabelFor(entityCombo);
        Mnemonics.setLocalizedText(entityLbl, NbBundle.getMessage(RadarChartCustomizer.class, "RadarChartCustomizer.entityLbl.text")); // NOI18N

        entityCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                entityComboActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(fieldsLabel, NbBundle.getMessage(RadarChartCustomizer.class, "RadarChartCustomizer.fieldsLabel.text")); // NOI18N

        // The table sits in a scroll pane, so its column header is shown and long lists scroll.
        fieldsTableSP.setViewportView(fieldsTable);

        Mnemonics.setLocalizedText(legendLabel, NbBundle.getMessage(RadarChartCustomizer.class, "RadarChartCustomizer.legendLabel.text")); // NOI18N

        Mnemonics.setLocalizedText(addFieldButton, NbBundle.getMessage(RadarChartCustomizer.class, "RadarChartCustomizer.addFieldButton.text")); // NOI18N
        addFieldButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                addFieldButtonActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(removeFieldButton, NbBundle.getMessage(RadarChartCustomizer.class, "RadarChartCustomizer.removeFieldButton.text")); // NOI18N
        removeFieldButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                removeFieldButtonActionPerformed(evt);
            }
        });

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(fieldsLabel, GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.LEADING, mainPanelLayout.createSequentialGroup()
                        .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(legendLabel)
                            .addComponent(entityLbl))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(entityCombo, 0, 516, Short.MAX_VALUE)
                            .addComponent(legendCombo, 0, 516, Short.MAX_VALUE)))
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(fieldsTableSP, GroupLayout.DEFAULT_SIZE, 529, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(addFieldButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(removeFieldButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(entityLbl)
                    .addComponent(entityCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(legendLabel)
                    .addComponent(legendCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fieldsLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(addFieldButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(removeFieldButton))
                    .addComponent(fieldsTableSP, GroupLayout.DEFAULT_SIZE, 325, Short.MAX_VALUE))
                .addContainerGap())
        );

        // The main tab is added first and the details tab second; getTabbedPane exposes this pane
        // to the base class.
        tabbedPane.addTab(NbBundle.getMessage(RadarChartCustomizer.class, "RadarChartCustomizer.mainPanel.TabConstraints.tabTitle"), mainPanel); // NOI18N

        Mnemonics.setLocalizedText(maxRowsLimitLbl, NbBundle.getMessage(RadarChartCustomizer.class, "RadarChartCustomizer.maxRowsLimitLbl.text")); // NOI18N

        Mnemonics.setLocalizedText(borderLbl, NbBundle.getMessage(RadarChartCustomizer.class, "RadarChartCustomizer.borderLbl.text")); // NOI18N

        // The border text is display-only; borderButton is the only way to change the border.
        borderFld.setEditable(false);

        Mnemonics.setLocalizedText(borderButton, NbBundle.getMessage(RadarChartCustomizer.class, "RadarChartCustomizer.borderButton.text")); // NOI18N
        borderButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                borderButtonActionPerformed(evt);
            }
        });

        lineWidthLabel.setLabelFor(lineWidthSlider);
        Mnemonics.setLocalizedText(lineWidthLabel, NbBundle.getMessage(RadarChartCustomizer.class, "RadarChartCustomizer.lineWidthLabel.text")); // NOI18N

        // With the default minimum of 0, this caps the line width at 5.0 through getLineWidth.
        lineWidthSlider.setMaximum(50);

        // Display-only mirror of the slider value, kept current by updateLineWidthInfo.
        lineWidthText.setEditable(false);

        Mnemonics.setLocalizedText(webFilledCheckbox, NbBundle.getMessage(RadarChartCustomizer.class, "RadarChartCustomizer.webFilledCheckbox.text")); // NOI18N

        Mnemonics.setLocalizedText(showAxesTicksCheckbox, NbBundle.getMessage(RadarChartCustomizer.class, "RadarChartCustomizer.showAxesTicksCheckbox.text")); // NOI18N

        widgetNameLbl.setLabelFor(widgetName);
        Mnemonics.setLocalizedText(widgetNameLbl, NbBundle.getMessage(RadarChartCustomizer.class, "RadarChartCustomizer.widgetNameLbl.text")); // NOI18N

        GroupLayout detailsPanelLayout = new GroupLayout(detailsPanel);
        detailsPanel.setLayout(detailsPanelLayout);
        detailsPanelLayout.setHorizontalGroup(
            detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(detailsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(detailsPanelLayout.createSequentialGroup()
                        .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(borderLbl, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(maxRowsLimitLbl, GroupLayout.Alignment.LEADING))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, detailsPanelLayout.createSequentialGroup()
                                .addComponent(borderFld, GroupLayout.DEFAULT_SIZE, 477, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(borderButton))
                            .addComponent(maxRowsLimitFld, GroupLayout.DEFAULT_SIZE, 537, Short.MAX_VALUE)))
                    .addGroup(detailsPanelLayout.createSequentialGroup()
                        .addComponent(lineWidthLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lineWidthText, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lineWidthSlider, GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE))
                    .addComponent(webFilledCheckbox)
                    .addComponent(showAxesTicksCheckbox)
                    .addGroup(GroupLayout.Alignment.TRAILING, detailsPanelLayout.createSequentialGroup()
                        .addComponent(widgetNameLbl)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(widgetName, GroupLayout.DEFAULT_SIZE, 540, Short.MAX_VALUE)))
                .addContainerGap())
        );
        detailsPanelLayout.setVerticalGroup(
            detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(detailsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(maxRowsLimitLbl)
                    .addComponent(maxRowsLimitFld, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(borderLbl)
                    .addComponent(borderFld, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(borderButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(widgetName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(widgetNameLbl))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(detailsPanelLayout.createSequentialGroup()
                        .addGroup(detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(lineWidthLabel)
                            .addComponent(lineWidthText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(9, 9, 9)
                        .addComponent(webFilledCheckbox))
                    .addComponent(lineWidthSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(showAxesTicksCheckbox)
                .addContainerGap(258, Short.MAX_VALUE))
        );

        tabbedPane.addTab(NbBundle.getMessage(RadarChartCustomizer.class, "RadarChartCustomizer.detailsPanel.TabConstraints.tabTitle"), detailsPanel); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(tabbedPane)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(tabbedPane)
        );
    }// </editor-fold>//GEN-END:initComponents

    private void borderButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_borderButtonActionPerformed
        changeBorderViaCustomizer();
    }//GEN-LAST:event_borderButtonActionPerformed

    private void entityComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event_entityComboActionPerformed
        entityComboActionPerformed();
    }//GEN-LAST:event_entityComboActionPerformed

    private void addFieldButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addFieldButtonActionPerformed
        addRow();
    }//GEN-LAST:event_addFieldButtonActionPerformed

    private void removeFieldButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeFieldButtonActionPerformed
        // getSelectedRow returns the lowest selected index, so with several rows selected only
        // that row is removed; -1 (no selection) removes nothing.
        int selectedRow = fieldsTable.getSelectedRow();
        if (selectedRow >= 0) {
            fieldsTableModel.removeRow(selectedRow);
        }
    }//GEN-LAST:event_removeFieldButtonActionPerformed

    @Override
    protected void setChartSettings(RadarChartSettings chartSettings) {
        // Settings are copied into the controls first, and super.setChartSettings runs last, after
        // the form reflects them.
        setWidgetBorder(chartSettings.getBorder());

        setTextChecked(maxRowsLimitFld, chartSettings.getMaximumRowsLimit());

        setTextChecked(widgetName, chartSettings.getName());

        setSelectedItem(legendCombo, chartSettings.getLegendField());

        List<? extends DFField> fields = chartSettings.getFields();
        // Rows are appended to the model, one per stored field, with the origin and maximum cells
        // left null until filled below.
        addFieldsToModel(fields);
        // Origins and maxima are loaded only when the origin count matches the field count;
        // otherwise every row keeps null cells, which mean auto.
        if (fields.size() == chartSettings.getOrigins().size()) {
            setOriginsToModel(chartSettings.getOrigins());
            setMaxValuesToModel(chartSettings.getMaxValues());
        }

        webFilledCheckbox.setSelected(chartSettings.getWebFilled());

        showAxesTicksCheckbox.setSelected(chartSettings.isAxisTickVisible());

        // Inverse of getLineWidth: a width of 1.5 becomes slider value 15; the int cast drops any
        // fraction beyond tenths.
        lineWidthSlider.setValue((int) (chartSettings.getLineWidth() * 10));
        // Called explicitly in case the slider value did not change, since then no change event
        // updates the text box.
        updateLineWidthInfo();

        super.setChartSettings(chartSettings);
    }

    private void addFieldsToModel(List<? extends DFField> fields) {
        for (DFField field : fields) {
            fieldsTableModel.addRow(new Object[]{field});
        }
    }

    private void setOriginsToModel(List<Double> origins) {
        for (int i = 0; i < origins.size(); i++) {
            Double origin = origins.get(i);
            // A null Double stays a null cell, shown as auto by the cell renderer, and a value is
            // stored as its toString text, for example 2.0 becomes "2.0".
            String originS = origin == null ? null : origin.toString();
            fieldsTableModel.setValueAt(originS, i, ORIGINS_COL_NUMBER);
        }
    }

    private void setMaxValuesToModel(List<Double> maxValues) {
        for (int i = 0; i < maxValues.size(); i++) {
            Double maxValue = maxValues.get(i);
            String maxValueS = maxValue == null ? null : maxValue.toString();
            fieldsTableModel.setValueAt(maxValueS, i, MAX_VALUES_COL_NUMBER);
        }
    }

    @Override
    protected void fillSettings(RadarChartSettings settings) {
        // An empty name box leaves the name already in the settings unchanged instead of clearing
        // it.
        if (widgetName.getText().length() > 0) {
            settings.setName(widgetName.getText());
        }
        settings.setMaximumRowsLimit(getMaximumRowsLimit());
        settings.setBorder(getWidgetBorder());
        settings.setFields(getFields());
        // getOrigins and getMaxValues throw NumberFormatException on non-numeric text, so this
        // relies on checkForm having passed.
        settings.setOrigins(getOrigins());
        settings.setMaxValues(getMaxValues());
        settings.setLegendField(getLegendField());
        // Field names are derived from the same non-null table fields as setFields, so the two
        // lists share one order.
        settings.setFieldNames(ImmutableList.copyOf(Iterables.transform(getFields(), DFItems.Functions.toNames())));
        settings.setWebFilled(webFilledCheckbox.isSelected());
        settings.setAxisTickVisible(showAxesTicksCheckbox.isSelected());
        settings.setLineWidth(getLineWidth());

        // The base class fills its part after the radar-specific values are set.
        super.fillSettings(settings);
    }

    @Override
    protected RadarChartSettings createNewSettings(RadarChartSettings originalSettings) {
        // The entity selected in the combo supplies the schema for the new settings.
        DFEntity entity = (DFEntity) getEntityCombo().getSelectedItem();
        // With no original settings a fresh widget is used; otherwise the result of copy() on the
        // original's forms model, so edits start from the stored configuration.
        RadarChartWidget widget =
                originalSettings == null
                ? new RadarChartWidget()
                : (RadarChartWidget) originalSettings.toFormsModel(null).copy();

        return new RadarChartSettings(widget, entity.getSchema());
    }

    @Override
    protected JComboBox getEntityCombo() {
        return entityCombo;
    }

    private void updateLineWidthInfo() {
        // Example: slider value 25 shows "2.5" in both the tooltip and the text box.
        String lineWidth = "" + getLineWidth(); //$NON-NLS-1$
        lineWidthSlider.setToolTipText(lineWidth);
        lineWidthText.setText(lineWidth);
    }

    /**
     * Get comparable fields from given fields list.
     *
     * @param fields to filter
     * @return comparable fields
     */
    public static List<? extends DFField> getComparableFields(List<? extends DFField> fields) {
        // Collections2.filter returns a live filtered view, so it is copied into a new ArrayList
        // before returning.
        return Lists.newArrayList(Collections2.filter(fields, new Predicate<DFField>() {
            @Override
            public boolean apply(DFField field) {
                return Comparable.class.isAssignableFrom(field.getFieldClass());
            }
        }));
    }

    /**
     * Each call builds a new combo holding the numeric fields, with the same field renderer as the
     * other combos.
     */
    private JComboBox createFieldsComboBox() {
        JComboBox fieldsCombo = new JComboBox();
        setFieldRenderer(fieldsCombo);
        setItems(fieldsCombo, numericFields);
        return fieldsCombo;
    }

    private void addRow() {
        // With no numeric fields the new row starts with a null field, which getFields and
        // checkForm ignore until the user picks one.
        DFField field = numericFields.isEmpty() ? null : getFirstNonUsedField();
        // DefaultTableModel pads the row to three columns, so both the origin and the maximum
        // start null, which means auto.
        fieldsTableModel.addRow(new Object[]{field, null});
    }

    private DFField getFirstNonUsedField() {
        // removeAll drops every occurrence of each used field. Example: numeric fields A, B, C
        // with rows A and B leave C; with all three used the list is empty and the first numeric
        // field A is reused, giving a duplicate that checkForm counts once.
        final List<DFField> nonUsedFields = Lists.newArrayList(numericFields);
        nonUsedFields.removeAll(getFields());

        return nonUsedFields.isEmpty() ? numericFields.get(0) : nonUsedFields.get(0);
    }

    /**
     * Looks the key up in the resource bundle for this class and formats the arguments into the
     * message.
     */
    private static String getMessage(String key, Object... arguments) {
        return NbBundle.getMessage(RadarChartCustomizer.class, key, arguments);
    }

    /**
     * A combo box used only as a painter; it needs the same items as the editor for the selected
     * field to display.
     */
    private static final class FieldsComboBoxRenderer extends JComboBox implements TableCellRenderer {

        private static FieldsComboBoxRenderer create() {
            FieldsComboBoxRenderer renderer = new FieldsComboBoxRenderer();
            setFieldRenderer(renderer);
            return renderer;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // Selects the row's field, then returns this one shared component for every cell.
            setSelectedItem(value);

            return this;
        }
    }

    /**
     * Shows origin and maximum cells as text, displaying auto for empty cells and marking invalid
     * text in the error color.
     */
    private final class AutoDoubleValueTableCellRenderer extends JTextField implements TableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(
                JTable table, Object cellValue, boolean isSelected, boolean hasFocus, int row, int column) {
            String value = (String) cellValue;
            // Empty text is passed on as null, so empty and null cells are displayed the same way.
            setAutoTextChecked(this, Strings.emptyToNull(value));

            if (isSelected) {
                setBackground(table.getSelectionBackground());
                // Only selected empty cells get the gray foreground, which sets the auto text
                // apart on the selection background.
                if (Strings.isNullOrEmpty(value)) {
                    setForeground(new Color(120, 120, 120)); // grayish foreground for empty but auto value
                }
            } else {
                setBackground(table.getBackground());
            }

            if (hasFocus) {
                // A black line marks the focused cell; other cells get a zero-size border so the
                // text does not shift.
                setBorder(LineBorder.createBlackLineBorder());
            } else {
                setBorder(new EmptyBorder(0, 0, 0, 0));
            }

            // Applied last so the error color overrides the gray set above; null cells are never
            // marked as errors.
            if (value != null && !isAutoTextOrValidNumber(value)) {
                setForeground(Colors.NB_ERROR_FOREGROUND);
            }

            return this;
        }
    }
}
