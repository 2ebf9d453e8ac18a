package com.im.ijc.widgets.outline;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.Border;
import com.chemaxon.ijc.form.api.TreeTableColumn;
import com.chemaxon.ijc.form.api.TreeTableWidget;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.widgets.abstractwidget.WidgetBorder;
import com.im.ijc.widgets.common.GenericWidgetFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.openide.DialogDescriptor;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

/**
 * Designer factory for outline (tree table) widgets. Every field bound to one widget must belong
 * to a single entity.
 */
@ServiceProvider(service = IJCWidgetFactory.class)
public final class OutlineFactory extends GenericWidgetFactory<TreeTableWidget> {

    static final String FACTORY_ID = "outlineWidgetFactory"; //NOI18N
    private static final Logger LOG = Logger.getLogger(OutlineFactory.class.getName());

    /**
     * Creates list of the {@link OutlineColumnSettings}. visibleFields -
     * represent fields from designer widget in model order and become visible
     * columns. All other fields of the entity become invisible columns.
     *
     * @param visibleFields
     * @param oldSettings
     * @return List<OutlineColumnSettings> visible columns in modelwidget-order
     * and invisible columns in random order
     */
    @VisibleForTesting
    static List<OutlineColumnSettings> createColumns(
            List<? extends DFField> visibleFields, final List<OutlineColumnSettings> oldSettings) {
        // With no visible fields there is no entity to list fields from, so even invisible columns
        // are not produced.
        if (visibleFields.isEmpty()) {
            return Lists.newArrayList();
        }
        //Every field from designer-widget should be in the same entity!!!
        final DFEntity entity = visibleFields.get(0).getEntity();
        // Visible fields are removed from this list inside the transform below, so what is left
        // afterwards are the invisible fields.
        final List<DFField> allFields = entity.getFields().getItems();
        // Iterables.transform is lazy. The function, and the removal from allFields, runs only
        // when Lists.newArrayList iterates it, so the loop over allFields must come after that
        // copy.
        Iterable<OutlineColumnSettings> visibleColumns = Iterables.transform(visibleFields, new Function<DFField, OutlineColumnSettings>() {
            @Override
            public OutlineColumnSettings apply(DFField visibleField) {
                //first is set outlineColumnSetting from oldSettings or new
                OutlineColumnSettings settingForField = Iterables.find(oldSettings, OutlineColumnSettings.hasField(visibleField), new OutlineColumnSettings());
                // Throws IllegalStateException when a visible field belongs to another entity than
                // the first one.
                Preconditions.checkState(visibleField.getEntity().equals(entity));
                //setField and visibility are set again on every call.
                settingForField.setField(visibleField);
                settingForField.setVisible(true);
                allFields.remove(visibleField);
                return settingForField;
            }
        });
        //visibleColumns - depend on field-order in model-widget
        ArrayList<OutlineColumnSettings> columns = Lists.newArrayList(visibleColumns);
        //All rest columns are invisible - allFields are not in the same order as visibleFields,
        //sequence for invisible fields is not important.
        for (DFField field : allFields) {
            // Same reuse of old setting objects as for visible columns, but hidden.
            OutlineColumnSettings colSettings = Iterables.find(oldSettings, OutlineColumnSettings.hasField(field), new OutlineColumnSettings());
            colSettings.setField(field);
            colSettings.setVisible(false);
            columns.add(colSettings);
        }
        return columns;
    }

    /**
     * Returns a sub list of columns containing only the columns which the data
     * fields point to. If column doesn't contain any setting for field new
     * {@link OutlineColumnSettings} for this field are built
     *
     * @param fields
     * @param oldColumns
     * @return
     */
    public static List<OutlineColumnSettings> getColumns(List<? extends DFField> fields,
            final List<? extends OutlineColumnSettings> oldColumns) {
        // Lists.transform returns a lazy view. Each get runs find and setField again, and a field
        // with no old column gets a different fresh object on every access.
        return Lists.transform(fields, new Function<DFField, OutlineColumnSettings>() {
            @Override
            public OutlineColumnSettings apply(DFField visibleField) {
                OutlineColumnSettings settingForField = Iterables.find(oldColumns, OutlineColumnSettings.hasField(visibleField), new OutlineColumnSettings());
                settingForField.setField(visibleField);
                return settingForField;
            }
        });
    }

    @Override
    public String getFactoryId() {
        return FACTORY_ID;
    }

    @Override
    public IJCWidget.DesignerHandle createWidget(DesignerHandleDescriptor descriptor) {
        return doCreateWidget(descriptor);
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(OutlineFactory.class, "GenericWidgetFactory.displayName");
    }

    /**
     * Removes any column whose field doesn't exist anymore. If descriptor
     * doesn't have settings then all fields from the root vertex become
     * visible columns.
     *
     * @param descriptor
     * @return
     */
    @Override
    public IJCWidget.DesignerHandle restoreWidget(DesignerHandleDescriptor descriptor) {
        // A widget without saved settings shows every field of the root vertex, in that order, as
        // a visible column.
        if (descriptor.getSettings() == null) {
            OutlineSettings oSettings = new OutlineSettings();
            List<? extends DFField> fields = DFFields.forVertex(descriptor.getView().getDataTree().getRootVertex());
            List<OutlineColumnSettings> columns = new ArrayList<>();
            for (DFField field : fields) {
                OutlineColumnSettings colSettings = new OutlineColumnSettings();
                colSettings.setField(field);
                colSettings.setVisible(true);
                columns.add(colSettings);
            }
            oSettings.setColumns(columns);
            return doCreateWidget(descriptor.derive(oSettings));
        } else {
            // Edits the descriptor's own settings in place before the widget is built from them.
            removeColumnsForDiscardedFields(descriptor);
            return doCreateWidget(descriptor);
        }
    }

    @VisibleForTesting
    OutlineWidget doCreateWidget(DesignerHandleDescriptor descriptor) {
        // Zero bound fields passes the check; two or more entities throw IllegalArgumentException.
        OutlineWidget widget = new OutlineWidget(descriptor);
        List<DFField> fields = widget.getBoundFields();
        Set<DFEntity> fieldEntities = new HashSet<>(Collections2.transform(fields, new Function<DFField, DFEntity>() {
            @Override
            public DFEntity apply(DFField f) {
                return f.getEntity();
            }
        }));
        Preconditions.checkArgument(fieldEntities.size() <= 1, "All fields should belong to the same entity."
                + "Got: %s", fields);
        return widget;
    }

    @Override
    public void updateWidgetFields(TreeTableWidget widget, Map<? extends DFField, ? extends DFField> fieldsMapping) {

        // The common update runs first; group and value columns are then remapped through the same
        // field mapping.
        super.updateWidgetFields(widget, fieldsMapping);
        //zgrupovanie
        List<TreeTableColumn> newGroupCols = mapColumns(widget.getGroupColumns(), fieldsMapping);
        //iba Comparable
        Iterable<TreeTableColumn> possibleGroupColumns = Iterables.filter(newGroupCols, new Predicate<TreeTableColumn>() {
            @Override
            public boolean apply(TreeTableColumn t) {
                return Comparable.class.isAssignableFrom(getDfField(t.getField(), fieldsMapping.values()).getFieldClass());
            }
        });
        // The filter is lazy and is evaluated in the loop below. It reads newGroupCols, a separate
        // list, so clearing the widget first loses nothing.
        widget.clearGroupColumns();
        for (TreeTableColumn c : possibleGroupColumns) {
            widget.addGroupColumn(c);
        }
        //nezgrupovane
        List<TreeTableColumn> newValueColumns = mapColumns(widget.getValueColumns(), fieldsMapping);
        widget.clearValueColumns();
        for (TreeTableColumn c : newValueColumns) {
            widget.addValueColumn(c);
        }
    }

    /**
     * Matches on field id only, ignoring the entity id. Throws IllegalStateException when no value
     * has that id.
     */
    private static DFField getDfField(FieldReference field, Collection<? extends DFField> values) {
        for (DFField f : values) {
            if (f.getId().equals(field.getFieldId())) {
                return f;
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Matches entity id and field id together through FieldReference equality.
     */
    private static boolean contains(List<TreeTableColumn> cols, DFField field) {
        for (TreeTableColumn col : cols) {
            if (Objects.equal(col.getField(), new FieldReference(field.getEntity().getId(), field.getId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove any column which one of its field is now missing from model.
     */
    private static void removeColumnsForDiscardedFields(DesignerHandleDescriptor descriptor) {
        final OutlineSettings settings = (OutlineSettings) descriptor.getSettings();
        Iterator<OutlineColumnSettings> it = settings.getColumns().iterator();
        while (it.hasNext()) {
            OutlineColumnSettings col = it.next();
            if (col.getField() == null) {
                it.remove();
            }
        }
    }

    /**
     * Keeps order and rewrites each surviving column object in place. Columns whose field id is
     * not a mapping key are dropped, and a second column mapping to an already used field is
     * dropped too. Example: A→X and B→X gives one column for X.
     */
    private static List<TreeTableColumn> mapColumns(List<? extends TreeTableColumn> oldColumns, Map<? extends DFField, ? extends DFField> fieldsMapping) {
        List<TreeTableColumn> newCols = new ArrayList<>();
        for (TreeTableColumn oldCol : oldColumns) {
            for (DFField f : fieldsMapping.keySet()) {
                if (f.getId().equals(oldCol.getField().getFieldId())) {
                    DFField newField = fieldsMapping.get(f);
                    if (!contains(newCols, newField)) {
                        oldCol.setField(new FieldReference(newField.getEntity().getId(), newField.getId()));
                        newCols.add(oldCol);
                    }
                    break;
                }
            }
        }
        return newCols;
    }

    /**
     * Shows a dialog where the user can choose the group fields and the
     * visible fields of the outline.
     *
     * @param descriptor Description of the Outline as seen by the user
     * @param formBoundFields Fields in the form that are not bound from the
     * designer
     * @return
     */
    public Optional<DesignerHandleDescriptor> askRebind(DesignerHandleDescriptor descriptor,
                List<? extends DFField> formBoundFields) {
        CreateWidgetPanel panel = new CreateWidgetPanel(descriptor.getView().getDataTree());

        OutlineSettings settings = (OutlineSettings) descriptor.getSettings();
        boolean creatingSettings = false;
        // Null settings means the widget is being created rather than rebound.
        if (settings == null) {
            settings = new OutlineSettings();
            creatingSettings = true;
        }
        // Preselects the entity of the first column; with no columns the panel keeps its own
        // choice.
        if (!settings.getColumns().isEmpty()) {
            panel.setEntity(settings.getColumns().get(0).getField().getEntity());
        }
        panel.setGroupFields(settings.getGroupFields());
        Iterable<DFField> visibleFields = Iterables.transform(
                Iterables.filter(settings.getColumns(), OutlineColumnSettings.IS_VISIBLE), OutlineColumnSettings.TO_FIELD);
        panel.setFields(Lists.newArrayList(visibleFields));
        Object clickedOption = Dialogs.displayOkCancel(panel, NbBundle.getMessage(OutlineFactory.class, "rebindWidget"));
        // Cancel or closing the dialog returns absent and changes nothing.
        if (DialogDescriptor.OK_OPTION.equals(clickedOption)) {
            OutlineSettings newSettings = new OutlineSettings(settings);
            List<? extends DFField> newGroupFields = panel.getGroupFields();
            List<? extends DFField> newFields = panel.getFields();
            // Reuses and updates the column objects of settings, not the copies made by the copy
            // constructor.
            List<OutlineColumnSettings> newColumns = createColumns(newFields, settings.getColumns());
            newSettings.setColumns(newColumns);
            newSettings.setGroupFields(newGroupFields);
            //Add border only when user creates a new widget 
            if (creatingSettings) {
                newSettings.setBorderType(Border.BorderType.TITLE_WITH_SORT);
                WidgetBorder widgetBorder = new WidgetBorder();
                widgetBorder = widgetBorder.deriveBorder(newGroupFields.get(0).getName());
                newSettings.setBorder(widgetBorder);
            }
            return Optional.of(descriptor.derive(newSettings));
        } else {
            return Optional.absent();
        }
    }
}
