/*
 * Shared logic of chart customizer panels. Subclasses supply the combos, border field and tabbed
 * pane, while this class keeps the selected entity, the entity-to-numeric-fields map, the view,
 * the border and the two dataset types. initPanel collects numeric fields per entity from the
 * view's data tree, then calls setView and setNumericCategories. Those fill the entity combo and
 * run entityComboActionPerformed, which pushes the chosen entity's numeric fields and all its
 * fields into the subclass. setChartSettings reads the dataset types, fillSettings writes them
 * back, and State holds the selected tab index for getState and restoreState.
 */
package com.im.ijc.widgets.chart;

import com.chemaxon.ijc.form.api.AbstractWidget;
import com.chemaxon.ijc.form.api.DatasetType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.im.commons.ui.PropertyDisplayPanel;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFItems;
import com.im.df.api.ddl.DFView;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.widgets.abstractwidget.BindFieldAcceptor;
import com.im.ijc.widgets.abstractwidget.SupportedTypesBindFieldAcceptor;
import com.im.ijc.widgets.abstractwidget.WidgetBorder;
import com.im.ijc.widgets.common.CommonWidgetsUtils;
import com.im.ijc.widgets.common.IJCJPanel;
import com.im.ijc.widgets.common.JComboBoxes;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.openide.util.NbBundle;

/**
 * {@link JPanel}, which is used as base class for {@link AbstractWidgetCustomizer} components
 *
 * @param <S> the type of {@link ChartSettings}
 */
public abstract class CustomizerPanel<S extends ChartSettings<S, ? extends AbstractWidget>> extends IJCJPanel {

    /**
     * Entity whose fields were last pushed to the subclass; entityComboActionPerformed compares
     * against it to skip repeated work.
     */
    private DFEntity currEntity;
    private Multimap<DFEntity, DFField> entityToNumFields;

    private WidgetBorder widgetBorder;
    private DFView view;
    /**
     * Dataset types copied from the settings by setChartSettings and written back unchanged by
     * fillSettings.
     */
    private DatasetType fgDataSetType;
    private DatasetType bgDataSetType;

    protected abstract String checkForm();

    protected final S createNewSettings() {
        return createNewSettings(null);
    }

    protected abstract S createNewSettings(S settings);

    // Common getters - abstract methods

    protected abstract JComboBox getEntityCombo();

    protected abstract void setNumericFields(List<? extends DFField> fields);

    protected abstract JTextField getBorderField();

    protected abstract JTabbedPane getTabbedPane();

    protected void setChartSettings(S settings) {
        fgDataSetType = settings.getForegroundDatasetType();
        bgDataSetType = settings.getBackgroundDatasetType();
    }

    /**
     * Writes back the types captured by setChartSettings. Without that earlier call, both types
     * written here are null.
     */
    protected void fillSettings(S settings) {
        settings.setForegroundDatasetType(fgDataSetType);
        settings.setBackgroundDatasetType(bgDataSetType);
    }

    protected void setFields(List<? extends DFField> fields) {
        setToolTipFields(fields);
    }

    protected void setToolTipFields(List<? extends DFField> fields) {
        // can be overridden
    }

    @Override
    public String getName() {
        return getMessage("CustomizerPanel.chart.properties");// NOI18N
    }

    protected WidgetBorder getWidgetBorder() {
        return widgetBorder;
    }

    protected void setWidgetBorder(WidgetBorder widgetBorder) {
        this.widgetBorder = widgetBorder;
        // The border field shows the new border's text, so getBorderField must already return a
        // created field when this runs.
        getBorderField().setText(getWidgetBorder().getAsText());
    }

    /**
     * Opens a customizer for a chart's border customizer.
     */
    protected void changeBorderViaCustomizer() {
        String dialogTitle = getMessage("CustomizerPanel.widgetBorder");// NOI18N
        WidgetBorder newBorder
                = (WidgetBorder) PropertyDisplayPanel.openCustomEditor(WidgetBorder.class, getWidgetBorder(), dialogTitle);
        // A null result from the editor keeps the current border.
        if (newBorder != null) {
            setWidgetBorder(newBorder);
        }
    }

    protected DFView getView() {
        return view;
    }

    protected void setView(DFView view) {
        this.view = view;
    }

    /**
     * Sets the numeric categories for the choosers, fills the combo boxes
     */
    protected void setNumericCategories(Multimap<DFEntity, DFField> entityToNumFields) {
        this.entityToNumFields = entityToNumFields;
        // The combo is filled in the map's key order. For the LinkedHashMultimap built in
        // initPanel, that is the order in which entities were first added.
        List<DFEntity> numericEntities = Lists.newArrayList(entityToNumFields.keySet());
        setItems(getEntityCombo(), numericEntities);
        // Runs the selection handler at once so the field lists match whatever the combo now
        // selects; getView must already be set for it.
        entityComboActionPerformed();
    }

    protected static void setEntityRenderer(JComboBox... combos) {
        JComboBoxes.setDFObjectRenderer(combos);
    }

    protected static void setFieldRenderer(JComboBox... combos) {
        JComboBoxes.setFullNameRenderer(combos);
    }

    /**
     * Invoked if the entity chooser combo has changed.
     */
    protected void entityComboActionPerformed() {
        DFEntity newEntity = (DFEntity) getEntityCombo().getSelectedItem();
        // Only a change of entity refreshes the field lists; selecting the same entity again does
        // nothing.
        if (!newEntity.equals(currEntity)) {
            for (DFEntity entity : entityToNumFields.keySet()) {
                if (newEntity.equals(entity)) {
                    setNumericFields(
                            DFItems.alphabeticallySortedCopy(entityToNumFields.get(entity)));
                    // Besides the numeric fields, all fields of the entity's vertex in the view's
                    // data tree are passed to setFields, sorted alphabetically.
                    setFields(
                            DFItems.alphabeticallySortedCopy(DFFields.forVertex(
                                            DIFUtilities.findEntityInDataTree(
                                                    getView().getDataTree().getRootVertex(), entity),
                                            true)));
                }
            }
            // currEntity is updated even when the entity is not a key of the map; in that case no
            // field list changes.
            currEntity = newEntity;
        }
    }

    protected void setEntityCombo(DFEntity entity) {
        getEntityCombo().setSelectedItem(entity);
        entityComboActionPerformed();
    }

    protected static void setItems(JComboBox combo, List<? extends DFItem> items) {
        JComboBoxes.setItems(combo, items);
    }

    /**
     * Moves IDs and FK fields at the end of the field list.
     */
    @VisibleForTesting
    public static List<? extends DFField> moveIdsAndFksToEnd(List<? extends DFField> fields) {
        // Splits the fields into three lists in one pass, then appends the IDs and then the
        // relation fields, keeping each group's input order. For example, [name, id, fk, mass]
        // gives [name, mass, id, fk]. A field that is both an ID and a relation goes with the IDs
        // because the ID test runs first, and the input list is left unchanged.
        List<DFField> result = Lists.<DFField>newArrayList();
        List<DFField> ids = Lists.<DFField>newArrayList();
        List<DFField> fks = Lists.<DFField>newArrayList();

        for (DFField field : fields) {
            if (DFFields.isID(field)) {
                ids.add(field);
            } else if (DFFields.isRelationField(field)) {
                fks.add(field);
            } else {
                result.add(field);
            }
        }

        result.addAll(ids);
        result.addAll(fks);

        return result;
    }

    /**
     * Notifies availability of settings changes which need checking the
     * validity. Generally should be called when the state of interest
     * changes in the components of the form.
     */
    protected final void requestFormRevalidation() {
        // With null as both old and new value, Swing does not drop the event as an unchanged
        // property, so every call notifies listeners of the valid property.
        firePropertyChange("valid", null, null);
    }

    protected static List<? extends DFField> getGroupFields(List<? extends DFField> fields) {
        return DFItems.alphabeticallySortedCopy(DFFields.getGroupFields(fields));
    }

    protected static DFField getComboField(JComboBox combo) {
        return (DFField) combo.getModel().getSelectedItem();
    }

    private static String getMessage(String key) {
        return NbBundle.getMessage(CustomizerPanel.class, key);
    }

    protected void setSelectedItem(JComboBox combo, DFItem item) {
        // A null item leaves the combo's current selection alone.
        if (item != null) {
            combo.setSelectedItem(item);
        }
    }

    protected void restoreState(State state) {
        // A null state leaves the tab selection as it is.
        if (state != null) {
            getTabbedPane().setSelectedIndex(state.getSelectedTabIndex());
        }
    }

    protected State getState() {
        return new State(getTabbedPane().getSelectedIndex());
    }

    /**
     * Saved state of a customizer
     */
    protected static final class State {

        private final int selectedTabIndex;

        State(int selectedTabIndex) {
            this.selectedTabIndex = selectedTabIndex;
        }

        int getSelectedTabIndex() {
            return selectedTabIndex;
        }
    }

    public static <S extends ChartSettings<S, ? extends AbstractWidget>> boolean initPanel(CustomizerPanel<S> panel, DFView view) {
        Multimap<DFEntity, DFField> entityToNumFields = LinkedHashMultimap.create();
        BindFieldAcceptor acceptor = SupportedTypesBindFieldAcceptor.NUMERIC_TYPES_BFA;
        CommonWidgetsUtils.acceptItemsAsTree(entityToNumFields, view.getDataTree().getRootVertex(), acceptor, true);
        // If no entity in the view has a numeric field, returns false and leaves the panel
        // untouched.
        if (entityToNumFields.values().isEmpty()) {
            return false;
        }
        // The view is set before the categories because setNumericCategories triggers the entity
        // handler, which reads getView().
        panel.setView(view);
        panel.setNumericCategories(entityToNumFields);
        return true;
    }
}
