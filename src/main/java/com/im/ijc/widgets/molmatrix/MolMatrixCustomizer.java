/*
 * Swing panel that edits a MolMatrixWidget's settings on four tabs: structure renderer properties,
 * the structure field's own customizer, extra fields with one renderer each, and grid, border,
 * tooltip and name options. The constructor builds the components, then loads them from the
 * widget's settings and starts validating the columns and rows text fields on every edit. Edits
 * are kept in working state: a field list, a field-id-to-renderer map and a pending border.
 * updateSettings writes them back to the settings object. The row count shown is derived from the
 * table viewport height divided by the cell height, and on save the typed row count is turned back
 * into a cell height.
 */
package com.im.ijc.widgets.molmatrix;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.PropertyDisplayPanel;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.beans.AbstractUIComponentBeanInfo;
import com.im.commons.ui.beans.BeanUtils;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.commons.ui.beans.MultiBeanNode;
import com.im.df.api.ddl.DFField;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.core.api.ui.DFCustomizerEditor;
import com.im.ijc.core.api.ui.FieldSelectorPanel;
import com.im.ijc.widgets.abstractwidget.WidgetBorder;
import com.im.ijc.widgets.abstractwidget.WidgetToolTip;
import com.im.ijc.widgets.common.JComboBoxes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import org.openide.awt.Mnemonics;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Holds working copies of the extra fields, their renderers and the border; the settings object
 * itself changes only when updateSettings is called, which does not consult validContent but skips
 * non-positive column and row counts itself.
 */
public final class MolMatrixCustomizer extends JPanel {

  private static final Logger LOG = Logger.getLogger(MolMatrixCustomizer.class.getName());
  /**
   * Settings of the edited widget, read when the panel is loaded and written only by
   * updateSettings.
   */
  private MolMatrixSettings settings;
  private MolMatrixWidget widget;
  /**
   * Field whose renderer properties are shown on the extra-fields tab; compared by reference in
   * the combo handler, and null when no extra field is chosen.
   */
  private DFField currentExtraField;
  /**
   * Result of the last validateContent call; it starts false and is recomputed only by the
   * document listener, so it stays false until the columns or rows text is edited.
   */
  private boolean validContent;
  /**
   * Border chosen in this panel and shown as text in borderFld; copied to settings by
   * updateSettings.
   */
  private WidgetBorder widgetBorder;
  /**
   * Working list of chosen extra fields; its order is the order in which updateSettings pairs
   * fields with renderers.
   */
  private List<? extends DFField> extraFields;
  /**
   * Renderer per extra field keyed by field id, so a renderer configured on the extra-fields tab
   * survives reselecting fields as long as its field stays chosen.
   */
  private final Map<String, TableCellRenderer> extraRenderers = Maps.newHashMap();

  /**
   * initComponents must run first because setMolMatrixWidget fills the components it creates; the
   * document listener is attached afterwards, so loading the initial text does not trigger
   * validation.
   */
  public MolMatrixCustomizer(MolMatrixWidget widget) {
    initComponents();
    setMolMatrixWidget(widget);
    DocumentListener docListener = new DocumentAdapter() {

      @Override
      public void change(DocumentEvent e) {
        // Any insert, remove or attribute change in either text field revalidates both values and
        // updates the error label.
        validateContent();

      }
    };
    columnsField.getDocument().addDocumentListener(docListener);
    rowsField.getDocument().addDocumentListener(docListener);
    // Mnemonic indices 0 to 3 follow the order in which initComponents adds the tabs; reordering
    // the tabs requires changing these too.
    tabbedPane.setMnemonicAt(0, KeyEvent.VK_S);
    tabbedPane.setMnemonicAt(1, KeyEvent.VK_T);
    tabbedPane.setMnemonicAt(2, KeyEvent.VK_E);
    tabbedPane.setMnemonicAt(3, KeyEvent.VK_M);
    JComboBoxes.setDFObjectRenderer(extraFieldsCombo, toolTipFieldCombo);
  }

  /**
   * Number of rows that fit in the visible table area: viewport height divided by cell height,
   * truncated, e.g. 650 / 150 = 4. When the table's parent has no height yet, the build table's
   * parent height is used instead; if both are 0 the result is 0.
   */
  private int getRowCount() {
    int height = widget.getTable().getParent().getHeight();
    if (height < 1) {
      height = widget.getBuildTable().getParent().getHeight();
    }
    return height / settings.getCellHeight();
  }

  /**
   * Getting field list from settings.
   *
   * @return field list
   */
  private List<? extends DFField> getExtraFieldsFromSettings() {
    return settings.getExtraFields();
  }

  /**
   * Loads every tab from the widget's settings; widget and settings are assigned before
   * getRowCount runs because it reads both.
   */
  private void setMolMatrixWidget(MolMatrixWidget newWidget) {
    settings = newWidget.getWidgetSettings();
    Preconditions.checkNotNull(settings, "non-null settings");
    widget = newWidget;

    // Stores the border as pending state and shows its text; settings are not changed here.
    setWidgetBorder(settings.getBorder());
    columnsField.setText(String.valueOf(settings.getColumnsCount()));
    // The rows field shows a derived count, not a stored setting; updateSettings converts it back
    // into a cell height.
    rowsField.setText(String.valueOf(getRowCount()));


    widgetName.setText(settings.getName());

    // The structure settings object is edited in place through a property sheet; removeAll keeps a
    // single editor in the panel, and on an introspection failure the tab stays empty and the
    // error is logged at INFO.
    Object structureSettings = settings.getStructureSettings();
    try {
      BeanUtils.PropertiesEditor propEditor = new BeanUtils.PropertiesEditor(
              new Node[]{new MultiBeanNode(Collections.singletonList(structureSettings))});
      structurePanel.removeAll();
      structurePanel.add(propEditor, BorderLayout.CENTER);
    } catch (IntrospectionException ex) {
      LOG.log(Level.INFO, null, ex);
    }

    // The structure field tab gets content only when the first field's UI customizer is a
    // DFCustomizer; otherwise it stays empty.
    JComponent customizer = BeanUtils.findUICustomizer(newWidget.getFirstField());
    if (customizer instanceof DFCustomizer) {
      DFCustomizerEditor editor = new DFCustomizerEditor((DFCustomizer) customizer);
      structureFieldPanel.add(editor, BorderLayout.CENTER);
    }
    extraFields = getExtraFieldsFromSettings();
    // Seeds the renderer map by position: the i-th renderer from settings belongs to the i-th
    // extra field, so the renderer list must be at least as long as the field list, and a repeated
    // field id keeps the later renderer.
    List<? extends DFField> fieldsFromSettings = newWidget.getWidgetSettings().getExtraFields();
    List<? extends TableCellRenderer> renderersFromSettings = newWidget.getWidgetSettings().getExtraFieldsRenderers();

    for (int i = 0; i < fieldsFromSettings.size(); i++) {
      extraRenderers.put(fieldsFromSettings.get(i).getId(), renderersFromSettings.get(i));
    }

    // Selecting the first field lets the combo handler load that field's renderer properties; with
    // no extra fields the properties panel is hidden and the combo disabled.
    if (!extraFields.isEmpty()) {
      JComboBoxes.setItems(extraFieldsCombo, extraFields, false);
      extraFieldsCombo.setSelectedItem(extraFields.get(0));

    } else {
      extraFieldPropertiesPanel.setVisible(false);
      extraFieldsCombo.setEnabled(false);
    }
    // The tooltip combo lists all fields available to the widget, preselected with the currently
    // configured tooltip field.
    JComboBoxes.setItems(toolTipFieldCombo, newWidget.getAvailableFields(), true);
    toolTipFieldCombo.setSelectedItem(settings.getToolTipField());
  }

  /**
   * Updates only the pending border and its display text; settings receive it in updateSettings.
   */
  public void setWidgetBorder(WidgetBorder widgetBorder) {
    this.widgetBorder = widgetBorder;
    borderFld.setText(widgetBorder.getAsText());
  }

  /**
   * Left side lists each available field for which the registry offers at least one mol-matrix
   * extra-cell renderer, so only renderable fields can be chosen; right side starts with the
   * current working extra fields.
   */
  private FieldSelectorPanel createFieldSelectorPanel() {
    List<DFField> leftPanelFields = Lists.newArrayList();
    List<? extends DFField> availableFields = widget.getAvailableFields();
    for (DFField field : availableFields) {
      if (!Iterables.isEmpty(RenderersRegistry.getDefault().findMolMatrixExtraCellRenderers(field))) {
        leftPanelFields.add(field);
      }
    }

    DFField[] leftPanelFieldsArr = leftPanelFields.toArray(new DFField[leftPanelFields.size()]);

    DFField[] rightPanelFieldsArr = extraFields.toArray(new DFField[extraFields.size()]);

    FieldSelectorPanel fieldSelectorPanel = new FieldSelectorPanel();
    fieldSelectorPanel.setIgnoreStructure(true);
    fieldSelectorPanel.setData(leftPanelFieldsArr, rightPanelFieldsArr);
    return fieldSelectorPanel;

  }

  /**
   * Returns the chosen fields only when the dialog result is the OK button object itself, compared
   * by identity; any other result, such as cancel or closing the dialog, returns null, which the
   * caller treats as no change.
   */
  private List<? extends DFField> showFieldSelectorPanel() {
    final FieldSelectorPanel fieldSelector = createFieldSelectorPanel();
    final JButton approveButton = new JButton(NbBundle.getMessage(MolMatrixCustomizer.class, "LBL_Ok"));
    Object retValue = Dialogs.displayOkCancel(
            fieldSelector,
            NbBundle.getMessage(MolMatrixCustomizer.class, "NAME_extraFieldsSelector"),
            approveButton,
            JOptionPane.DEFAULT_OPTION,
            null);
    if (retValue == approveButton) {
      return fieldSelector.getChosenFields();
    }
    return null;

  }

  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {
    tabbedPane = new JTabbedPane();
    structurePanel = new JPanel();
    structureFieldPanel = new JPanel();
    extraFieldPanel = new JPanel();
    fieldLabel = new JLabel();
    extraFieldsCombo = new JComboBox<>();
    extraFieldPropertiesPanel = new JPanel();
    extraFieldRendererPanel = new JPanel();
    selectExtraFieldsButton = new JButton();
    gridPanel = new JPanel();
    columnsLbl = new JLabel();
    columnsField = new JTextField();
    rowsLbl = new JLabel();
    rowsField = new JTextField();
    borderLbl = new JLabel();
    borderFld = new JTextField();
    borderButton = new JButton();
    tooltipFieldLbl = new JLabel();
    toolTipFieldCombo = new JComboBox<>();
    widgetName = new JTextField();
    widgetNameLbl = new JLabel();
    errorLabel = new JLabel();

    structurePanel.setLayout(new BorderLayout());
    tabbedPane.addTab(NbBundle.getBundle(MolMatrixCustomizer.class).getString("MolMatrixCustomizer.structurePanel.TabConstraints.tabTitle"), structurePanel);

    structureFieldPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(NbBundle.getMessage(MolMatrixCustomizer.class, "MolMatrixCustomizer.structureFieldPanel.TabConstraints.tabTitle"), structureFieldPanel);

    fieldLabel.setLabelFor(extraFieldsCombo);
    Mnemonics.setLocalizedText(fieldLabel, NbBundle.getBundle(MolMatrixCustomizer.class).getString("MolMatrixCustomizer.fieldLabel.text")); // NOI18N
    // Selection changes in the extra-field combo switch the renderer properties shown below it.
    extraFieldsCombo.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        extraFieldsComboActionPerformed(evt);
      }
    });

    extraFieldRendererPanel.setLayout(new BorderLayout());

    GroupLayout extraFieldPropertiesPanelLayout = new GroupLayout(extraFieldPropertiesPanel);
    extraFieldPropertiesPanel.setLayout(extraFieldPropertiesPanelLayout);
    extraFieldPropertiesPanelLayout.setHorizontalGroup(
            extraFieldPropertiesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(extraFieldRendererPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            );
    extraFieldPropertiesPanelLayout.setVerticalGroup(
            extraFieldPropertiesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(extraFieldPropertiesPanelLayout.createSequentialGroup()
            .addComponent(extraFieldRendererPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
            .addContainerGap())
            );

    selectExtraFieldsButton.setLabel(NbBundle.getMessage(MolMatrixCustomizer.class, "MolMatrixCustomizer.selectExtraFieldsButton.label")); // NOI18N
    selectExtraFieldsButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        selectExtraFieldsButtonActionPerformed(evt);
      }
    });

    GroupLayout extraFieldPanelLayout = new GroupLayout(extraFieldPanel);
    extraFieldPanel.setLayout(extraFieldPanelLayout);
    extraFieldPanelLayout.setHorizontalGroup(
            extraFieldPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(extraFieldPanelLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(extraFieldPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(extraFieldPropertiesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(extraFieldPanelLayout.createSequentialGroup()
            .addComponent(fieldLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(extraFieldsCombo, 0, 342, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(selectExtraFieldsButton)))
            .addContainerGap())
            );
    extraFieldPanelLayout.setVerticalGroup(
            extraFieldPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(extraFieldPanelLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(extraFieldPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(fieldLabel)
            .addComponent(selectExtraFieldsButton)
            .addComponent(extraFieldsCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(extraFieldPropertiesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );

    tabbedPane.addTab(NbBundle.getBundle(MolMatrixCustomizer.class).getString("MolMatrixCustomizer.extraFieldPanel.TabConstraints.tabTitle"), extraFieldPanel);

    columnsLbl.setLabelFor(columnsField);
    Mnemonics.setLocalizedText(columnsLbl, NbBundle.getBundle(MolMatrixCustomizer.class).getString("MolMatrixCustomizer.columnsLbl.text")); // NOI18N

    // Initial text from the bundle; setMolMatrixWidget replaces it with the configured column
    // count.
    columnsField.setText(NbBundle.getBundle(MolMatrixCustomizer.class).getString("MolMatrixCustomizer.columnsField.text")); // NOI18N

    rowsLbl.setLabelFor(rowsField);
    Mnemonics.setLocalizedText(rowsLbl, NbBundle.getBundle(MolMatrixCustomizer.class).getString("MolMatrixCustomizer.rowsLbl.text")); // NOI18N

    // Replaced in setMolMatrixWidget with the row count derived from the current height.
    rowsField.setText(NbBundle.getBundle(MolMatrixCustomizer.class).getString("MolMatrixCustomizer.rowsField.text")); // NOI18N

    Mnemonics.setLocalizedText(borderLbl, NbBundle.getMessage(MolMatrixCustomizer.class, "MolMatrixCustomizer.borderLbl.text")); // NOI18N

    // Not editable: the border changes only through the dialog behind borderButton, and the field
    // mirrors widgetBorder.
    borderFld.setEditable(false);

    Mnemonics.setLocalizedText(borderButton, NbBundle.getMessage(MolMatrixCustomizer.class, "MolMatrixCustomizer.borderButton.text")); // NOI18N
    borderButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        borderButtonActionPerformed(evt);
      }
    });

    Mnemonics.setLocalizedText(tooltipFieldLbl, NbBundle.getMessage(MolMatrixCustomizer.class, "MolMatrixCustomizer.tooltipFieldLbl.text")); // NOI18N

    widgetName.setText(NbBundle.getBundle(MolMatrixCustomizer.class).getString("MolMatrixCustomizer.widgetName.text")); // NOI18N

    widgetNameLbl.setLabelFor(widgetName);
    Mnemonics.setLocalizedText(widgetNameLbl, NbBundle.getBundle(MolMatrixCustomizer.class).getString("MolMatrixCustomizer.widgetNameLbl.text")); // NOI18N

    GroupLayout gridPanelLayout = new GroupLayout(gridPanel);
    gridPanel.setLayout(gridPanelLayout);
    gridPanelLayout.setHorizontalGroup(
            gridPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(gridPanelLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(gridPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(gridPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
            .addComponent(columnsLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(rowsLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(borderLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(tooltipFieldLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(widgetNameLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(gridPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addComponent(columnsField, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
            .addComponent(rowsField, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
            .addComponent(borderFld, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
            .addComponent(toolTipFieldCombo, 0, 319, Short.MAX_VALUE)
            .addComponent(widgetName, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 319, Short.MAX_VALUE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(borderButton)
            .addContainerGap())
            );
    gridPanelLayout.setVerticalGroup(
            gridPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(gridPanelLayout.createSequentialGroup()
            .addGap(9, 9, 9)
            .addGroup(gridPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(columnsLbl)
            .addComponent(columnsField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(gridPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(rowsLbl)
            .addComponent(rowsField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(gridPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(borderLbl)
            .addComponent(borderFld, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(borderButton))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(gridPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(tooltipFieldLbl)
            .addComponent(toolTipFieldCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(gridPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(widgetName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(widgetNameLbl))
            .addContainerGap(213, Short.MAX_VALUE))
            );

    tabbedPane.addTab(NbBundle.getBundle(MolMatrixCustomizer.class).getString("MolMatrixCustomizer.gridPanel.TabConstraints.tabTitle"), gridPanel);

    // The preferred width of 0 keeps the message length from driving the panel width; the label
    // stretches with the horizontal group instead.
    errorLabel.setForeground(new Color(255, 0, 0));
    Mnemonics.setLocalizedText(errorLabel, NbBundle.getBundle(MolMatrixCustomizer.class).getString("MolMatrixCustomizer.errorLabel.text")); // NOI18N
    errorLabel.setPreferredSize(new Dimension(0, 13));

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addGap(23, 23, 23)
            .addComponent(errorLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(tabbedPane)))
            .addContainerGap())
            );
    layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(tabbedPane)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(errorLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            );
  }// </editor-fold>//GEN-END:initComponents

  /**
   * JComboBox fires action events even when the same item is selected again, so the reference
   * check avoids rebuilding the property sheet needlessly; a null selection clears
   * currentExtraField and empties the panel.
   */
  private void extraFieldsComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event_extraFieldsComboActionPerformed
    DFField selectedField = (DFField) extraFieldsCombo.getSelectedItem();
    if (currentExtraField != selectedField) {
      currentExtraField = selectedField;
      updateExtraFieldsPanel();
    }
  }//GEN-LAST:event_extraFieldsComboActionPerformed

  /**
   * Prefers the renderer already held in the map, so existing configuration is reused; otherwise
   * takes the first mol-matrix extra-cell renderer from the registry, or null when the registry
   * has none.
   */
  private TableCellRenderer findRendererForField(DFField field) {
    TableCellRenderer result = extraRenderers.get(field.getId());
    if (result != null) {
      return result;
    }
    Iterable<IJCWidgetTableCellRenderer> renderers = RenderersRegistry.getDefault().findMolMatrixExtraCellRenderers(field);
    return (TableCellRenderer) Iterables.getFirst(renderers, null);
  }

  /**
   * Reads the renderer directly from the map rather than via findRendererForField, so an entry for
   * currentExtraField must already exist; setMolMatrixWidget and
   * synchronizeExtraRenderersWithExtraFields ensure this before the combo selects a field.
   */
  private void updateExtraFieldsPanel() {
    extraFieldRendererPanel.removeAll();
    if (currentExtraField != null) {

      try {
        TableCellRenderer currentRenderer = extraRenderers.get(currentExtraField.getId());
        CFClassifier classifier = widget.getClassifier();
        // Binds the renderer to the field, its entity and the widget's classifier before its
        // properties are shown.
        RenderersRegistry.bindRenderer(currentRenderer, currentExtraField, currentExtraField.getEntity(), null, classifier, -1);
        BeanUtils.PropertiesEditor propEditor = new BeanUtils.PropertiesEditor(
                new Node[]{new MultiBeanNode(Collections.singletonList(currentRenderer))});
        extraFieldRendererPanel.add(propEditor, BorderLayout.CENTER);
      } catch (IntrospectionException ex) {
        LOG.log(Level.INFO, null, ex);
      }
    }
    // Revalidating the enclosing tab relays out the panel after its content was removed and
    // replaced.
    extraFieldPanel.revalidate();
  }
  /**
   * Refreshes the text after the dialog; when the dialog is cancelled this just shows the
   * unchanged border again.
   */
  private void borderButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_borderButtonActionPerformed
    changeBorderViaCustomizer();
    borderFld.setText(widgetBorder.getAsText());

  }//GEN-LAST:event_borderButtonActionPerformed

  /**
   * A null result means the selector was cancelled, and then nothing changes.
   */
  private void selectExtraFieldsButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_selectExtraFieldsButtonActionPerformed
    List<? extends DFField> newExtraFields = showFieldSelectorPanel();
    if (newExtraFields == null) {
      return;
    }
    extraFields = newExtraFields;

    // The map is updated before the combo is refilled, because selecting an item runs
    // updateExtraFieldsPanel, which expects a renderer for that field in the map.
    synchronizeExtraRenderersWithExtraFields();

    if (!extraFields.isEmpty()) {
      JComboBoxes.setItems(extraFieldsCombo, extraFields, false);
      // Keeps the current field selected if it is still chosen, otherwise falls back to the first
      // field.
      extraFieldsCombo.setSelectedItem(currentExtraField != null && extraFields.contains(currentExtraField) ? currentExtraField : extraFields.get(0));
      extraFieldsCombo.setEnabled(true);
      extraFieldPropertiesPanel.setVisible(true);
    } else {
      // With no fields left the combo is emptied and its selection set to null, so the handler
      // clears currentExtraField and the hidden panel.
      JComboBoxes.setItems(extraFieldsCombo, Collections.<DFField>emptyList(), true);
      extraFieldsCombo.setSelectedItem(null);
      extraFieldsCombo.setEnabled(false);
      extraFieldPropertiesPanel.setVisible(false);
    }

  }//GEN-LAST:event_selectExtraFieldsButtonActionPerformed

  /**
   * Makes the map's keys match extraFields exactly: ids no longer chosen are dropped, and each
   * newly chosen field gets a fresh renderer. For example, map {A, B} with new fields [B, C] ends
   * as {B, C}, and B keeps its configured renderer.
   */
  private void synchronizeExtraRenderersWithExtraFields() {
    // Ids are collected first and removed afterwards because removing from the key set while
    // iterating it would throw ConcurrentModificationException.
    Set<String> idsToRemoveFromRenderers = Sets.newHashSet();
    for (String fieldIdFromRenderers : extraRenderers.keySet()) {
      boolean found = false;
      for (DFField extraField : extraFields) {
        if (fieldIdFromRenderers.equals(extraField.getId())) {
          found = true;
          break;
        }
      }
      if (!found) {
        idsToRemoveFromRenderers.add(fieldIdFromRenderers);
      }
    }
    for (String idToRemoveFromRenderers : idsToRemoveFromRenderers) {
      extraRenderers.remove(idToRemoveFromRenderers);
    }
    // Only fields without an entry get a new renderer, so existing renderers keep their edits.
    for (DFField extraField : extraFields) {
      if (!extraRenderers.containsKey(extraField.getId())) {
        TableCellRenderer renderer = findRendererForField(extraField);
        try {
          BeanInfo bi = BeanUtils.findBeanInfo(renderer);
          BeanNode.Descriptor d = BeanUtils.computeProperties(renderer, bi);

          // A new renderer's horizontal-alignment property is set to right and its
          // document-alignment property to 2 through its bean property nodes; other properties
          // keep the renderer's defaults.
          for (Node.Property<Object> p : d.property) {
            if (AbstractUIComponentBeanInfo.StandardProps.HORIZONTAL_ALIGNMENT.propName.equals(p.getName())) {
              p.setValue(SwingConstants.RIGHT);
            } else if (AbstractUIComponentBeanInfo.StandardProps.DOCUMENT_ALIGNMENT.propName.equals(p.getName())) {
              p.setValue(2);
            }
          }
        } catch (IntrospectionException e) {
          LOG.log(Level.WARNING, "Cannot find bean info", e);
        } catch (IllegalAccessException e) {
          LOG.log(Level.WARNING, "Cannot set Value to descriptor ", e);
        } catch (IllegalArgumentException ex) {
          LOG.log(Level.WARNING, "Cannot set Value to descriptor", ex);
        } catch (InvocationTargetException ex) {
          LOG.log(Level.WARNING, "Cannot set Value to descriptor", ex);
        }

        extraRenderers.put(extraField.getId(), renderer);
      }
    }
  }

  /**
   * A null result from the editor, such as after a cancel, keeps the previous border.
   */
  private void changeBorderViaCustomizer() {
    String dialogTitle = NbBundle.getMessage(MolMatrixCustomizer.class, "MolMatrixCustomizer.widgetBorder");
    WidgetBorder newBorder =
            (WidgetBorder) PropertyDisplayPanel.openCustomEditor(WidgetBorder.class, widgetBorder, dialogTitle);
    if (newBorder != null) {
      setWidgetBorder(newBorder);

    }
  }

  /**
   * Writes all working state into the settings object. Fields and renderers go in as two lists
   * built in the same order, so the i-th renderer belongs to the i-th field, the pairing
   * setMolMatrixWidget reads back; a field with no map entry gets a null renderer.
   */
  void updateSettings() {
    List<DFField> eFields = Lists.newArrayList();
    for (DFField extraField : extraFields) {
      eFields.add(extraField);
    }
    List<TableCellRenderer> extraFieldRenderers = Lists.newArrayList();
    for (DFField eField : eFields) {
      extraFieldRenderers.add(extraRenderers.get(eField.getId()));
    }
    settings.setExtraFields(eFields, extraFieldRenderers);
    // The selected tooltip field is wrapped as is, including a null selection.
    settings.setToolTip(new WidgetToolTip((DFField) toolTipFieldCombo.getSelectedItem()));
    // A count below 1, including the -1 returned for text that is not an integer, leaves the
    // stored column count unchanged.
    int ct = getColumnsCount();
    if (ct > 0) {
      settings.setColumnsCount(ct);
    }
    // Turns the typed row count back into a cell height using the same height lookup as
    // getRowCount, e.g. a 600-pixel viewport with 4 rows gives 150, and 7 rows gives 85 after
    // truncation.
    ct = getRowsCount();
    int height = widget.getTable().getParent().getHeight();
    if (height < 1) {
      height = widget.getBuildTable().getParent().getHeight();
    }
    if (ct > 0) {
      settings.setCellHeight(height / ct);
    }
    settings.setBorder(widgetBorder);

    // An empty name field keeps the previous widget name.
    if (widgetName.getText().length() > 0) {
      settings.setName(widgetName.getText());
    }
  }

  /**
   * Columns are checked before rows, so only the first problem is reported; any value below 1,
   * including an unparsable one, counts as invalid.
   */
  private void validateContent() {
    validContent = false;
    if (getColumnsCount() < 1) {
      setError("MolMatrixCustomizer.msg.invalidColumnsCount");
    } else if (getRowsCount() < 1) {
      setError("MolMatrixCustomizer.msg.invalidRowsCount");
    } else {
      errorLabel.setText("");
      validContent = true;
    }
  }

  public boolean isValidContent() {
    return validContent;
  }

  /**
   * The key is resolved from this class's resource bundle, and the message replaces any earlier
   * one.
   */
  private void setError(String messageKey) {
    errorLabel.setText(NbBundle.getMessage(MolMatrixCustomizer.class, messageKey));
  }

  public int getColumnsCount() {

    return getNum(columnsField);

  }

  public int getRowsCount() {
    return getNum(rowsField);
  }

  /**
   * -1 is passed as the fallback, which both validateContent and updateSettings treat as invalid
   * because it is below 1.
   */
  private int getNum(JTextComponent text) {
    return UIUtilities.getIntegerOrDefault(text, -1);
  }
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton borderButton;
  private JTextField borderFld;
  private JLabel borderLbl;
  private JTextField columnsField;
  private JLabel columnsLbl;
  private JLabel errorLabel;
  private JPanel extraFieldPanel;
  private JPanel extraFieldPropertiesPanel;
  private JPanel extraFieldRendererPanel;
  /**
   * Holds the DFField objects of the working extra fields; the handler casts the selected item
   * back to DFField.
   */
  private JComboBox extraFieldsCombo;
  private JLabel fieldLabel;
  private JPanel gridPanel;
  private JTextField rowsField;
  private JLabel rowsLbl;
  private JButton selectExtraFieldsButton;
  private JPanel structureFieldPanel;
  private JPanel structurePanel;
  private JTabbedPane tabbedPane;
  /**
   * Holds the widget's available fields; updateSettings casts the selected item to DFField for the
   * tooltip.
   */
  private JComboBox toolTipFieldCombo;
  private JLabel tooltipFieldLbl;
  private JTextField widgetName;
  private JLabel widgetNameLbl;
  // End of variables declaration//GEN-END:variables
}
