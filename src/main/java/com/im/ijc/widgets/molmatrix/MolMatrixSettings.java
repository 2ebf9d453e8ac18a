/*
 * Holds the settings of a molecule-matrix widget on top of a forms-model widget object, which
 * stores the column count, cell height, dataset type, structure field and renderer, and extra
 * fields. The schema constructor reads the structure renderer and the extra fields with their
 * renderers from that widget, and drops any extra field the schema cannot resolve. The no-argument
 * constructor starts a fresh widget with 4 columns and 80-pixel cells. Plain values are written
 * straight through to the widget. Extra fields and their renderers are kept here as two parallel
 * lists and mirrored into the widget by setExtraFields. The structure renderer reaches the widget
 * only when toFormsModel is called.
 */
package com.im.ijc.widgets.molmatrix;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.DatasetType;
import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.widgets.abstractwidget.CommonWidgetSettings;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.TableCellRenderer;

import org.openide.util.NbBundle;

public final class MolMatrixSettings extends CommonWidgetSettings<com.chemaxon.ijc.form.api.MolMatrixWidget> {

    private static final Logger LOGGER = Logger.getLogger(MolMatrixSettings.class.getName());

    
    /**
     * Swing renderer for the structure cells; it lives only here until toFormsModel converts it
     * and stores it on the widget.
     */
    private TableCellRenderer structureSettings;
    /**
     * Parallel to extraFieldsRenderers: entry i of one belongs to entry i of the other, so both
     * must keep the same length and order.
     */
    private List<DFField> extraFields = Lists.newArrayList();
    private List<TableCellRenderer> extraFieldsRenderers = Lists.newArrayList();

    public MolMatrixSettings(com.chemaxon.ijc.form.api.MolMatrixWidget widget, DFSchema schema, CFClassifier cfClassifier) {
        super(widget, schema);
        
        // Built from the renderer and structure field already stored on the widget; cfClassifier
        // is passed through to the registry.
        structureSettings = RenderersRegistry.getDefault().getTableCellRenderer(widget.getRenderer(), widget.getField(), schema, cfClassifier);

        List<? extends FieldReference> fmExtraFields = widget.getExtraFields();
        List<? extends Renderer> fmExtraFieldsRenderers = widget.getExtraFieldsRenderers();

        // One renderer per extra field is required; a mismatch throws IllegalStateException before
        // either list is filled.
        Preconditions.checkState(fmExtraFields.size() == fmExtraFieldsRenderers.size(),
                "Cannot load MolMatrix widget. Extra fields " + fmExtraFields + " are not the same size as extra fields renderers " + fmExtraFieldsRenderers
        );

        int size = fmExtraFields.size();
        for (int i = 0; i < size; i++) {
            FieldReference fmExtraField = fmExtraFields.get(i);
            Optional<DFField> dfFieldOpt = DFFieldsUtils.getDFField(fmExtraField, schema);
            // An unresolvable field is logged and skipped together with its renderer, which keeps
            // both lists aligned. With three stored fields where the second is gone, both lists
            // end with two entries, while the widget still holds three until setExtraFields
            // rewrites it.
            if (!dfFieldOpt.isPresent()) {
                LOGGER.log(Level.WARNING, NbBundle.getMessage(
                        MolMatrixSettings.class, "MSG_MissingFeld", fmExtraField.getFieldId(), fmExtraField.getEntityId()));
            } else {
                extraFields.add(dfFieldOpt.get());

                Renderer fmExtraFieldRenderer = fmExtraFieldsRenderers.get(i);
                TableCellRenderer efr = RenderersRegistry.getDefault().getTableCellRenderer(fmExtraFieldRenderer, fmExtraField, schema, cfClassifier);
                extraFieldsRenderers.add(efr);
            }
        }
    }

    /**
     * Without a schema, structureSettings stays null and both extra-field lists stay empty.
     */
    public MolMatrixSettings() {
        super(new com.chemaxon.ijc.form.api.MolMatrixWidget());

        getW().setColumnsCount(4);
        getW().setCellHeight(80);
    }

    public void setColumnsCount(int columnCount) {
        getW().setColumnsCount(columnCount);
    }

    public int getColumnsCount() {
        return getW().getColumnsCount();
    }

    
    /**
     * Replaces both lists with copies and rebuilds the widget's extra fields from them by index.
     * The renderer list is read at every field index, so it must be at least as long as the field
     * list or get throws.
     */
    public void setExtraFields(List<? extends DFField> extraFields, List<? extends TableCellRenderer> extraFieldsRenderers) {
        this.extraFields = Lists.newArrayList(extraFields);
        this.extraFieldsRenderers = Lists.newArrayList(extraFieldsRenderers);
        // Clearing first keeps repeated calls from appending duplicates to the widget.
        getW().clearExtraFields();
        for (int i = 0; i < extraFields.size(); i++) {
            TableCellRenderer efRenderer = extraFieldsRenderers.get(i);
            Renderer fmRenderer = RenderersRegistry.getFormsModelRenderer(efRenderer);
            DFField extraField = extraFields.get(i);
            getW().addExtraField(new FieldReference(extraField.getEntity().getId(), extraField.getId()), fmRenderer);
        }
    }

    
    public List<? extends TableCellRenderer> getExtraFieldsRenderers() {
        return extraFieldsRenderers;
    }

    
    /**
     * Returns the held list itself, not a copy.
     */
    public List<? extends DFField> getExtraFields() {
        return extraFields;
    }

    /**
     * The ids of the extra fields, in order.
     */
    public List<String> getExtraFieldIds() {
        List<String> ids = Lists.newArrayList();
        for (DFField extraField : extraFields) {
            ids.add(extraField.getId());
        }
        return ids;
    }

    
    public TableCellRenderer getStructureSettings() {
        return structureSettings;
    }
    
    public void setStructureSettings(TableCellRenderer structureSettings) {
        this.structureSettings = structureSettings;
    }

    
    public int getCellHeight() {
        return getW().getCellHeight();
    }

    
    public void setCellHeight(int celHeight) {
        getW().setCellHeight(celHeight);
    }

    public DatasetType getForegroundDatasetType() {
        return getW().getDatasetType();
    }

    public void setForegroundDatasetType(DatasetType foregroundDatasetType) {
        getW().setDatasetType(foregroundDatasetType);
    }

    /**
     * Only the first given field becomes the structure field; with an empty list the widget keeps
     * whatever field it had. The renderer is written on every call.
     */
    @Override
    public com.chemaxon.ijc.form.api.MolMatrixWidget toFormsModel(List<? extends DFField> fields) {
        com.chemaxon.ijc.form.api.MolMatrixWidget widget = getW();
        DFField dfField = Iterables.getFirst(fields, null);
        if (dfField != null) {
            widget.setField(new FieldReference(dfField.getEntity().getId(), dfField.getId()));
        }
        Renderer fmRenderer = RenderersRegistry.getFormsModelRenderer(structureSettings);
        widget.setRenderer(fmRenderer);
        return widget;
    }
}
