/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.chemaxon.ijc.form.api.renderers.StructureRenderer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.cf.api.CFClassifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds renderers for fields. Every field gets a text renderer (single-line first, then
 * multi-line); structure fields get a structure renderer, which shows the structure's text, as
 * widget renderer, others the text renderer. Each call makes new renderer instances.
 */
public final class RenderersRegistry {

    private static final RenderersRegistry DEFAULT = new RenderersRegistry();

    private RenderersRegistry() {
    }

    public static RenderersRegistry getDefault() {
        return DEFAULT;
    }

    public List<IJCWidgetTextRenderer> findWidgetTextRenderer(DFField field) {
        List<IJCWidgetTextRenderer> result = new ArrayList<>();
        result.add(new DefaultRenderers.TextRenderer(false));
        result.add(new DefaultRenderers.TextRenderer(true));
        return result;
    }

    public List<IJCWidgetRenderer> findWidgetRenderers(DFField field) {
        List<IJCWidgetRenderer> result = new ArrayList<>();
        if (field != null && DFFields.isStructure(field)) {
            result.add(new DefaultRenderers.StructureRenderer());
        } else {
            result.add(new DefaultRenderers.TextRenderer(false));
        }
        return result;
    }

    public static void bindRenderer(Object renderer, DFField field) {
        bindRenderer(renderer, field, field == null ? null : field.getEntity(), null, null, -1);
    }

    public static void bindRenderer(Object renderer, DFField field, DFEntity entity, DFResultSet resultSet) {
        bindRenderer(renderer, field, entity, resultSet, null, -1);
    }

    /**
     * Tells the renderer what it shows. Null arguments keep what the renderer had; a row count of
     * -1 means "unknown". Renderers not made here are left alone.
     */
    public static void bindRenderer(Object renderer, DFField field, DFEntity entity, DFResultSet resultSet,
            CFClassifier classifier, int rowCount) {
        if (renderer instanceof DefaultRenderers.TextRenderer) {
            DefaultRenderers.TextRenderer r = (DefaultRenderers.TextRenderer) renderer;
            r.bind(field != null ? field : r.field, resultSet != null ? resultSet : r.resultSet, rowCount);
        }
    }

    /** Tells the renderer the current number of rows. */
    public static void updateUseCF(Object renderer, int rowCount) {
        if (renderer instanceof DefaultRenderers.TextRenderer) {
            ((DefaultRenderers.TextRenderer) renderer).rowCount = rowCount;
        }
    }

    /** The forms-model description of a renderer made here; null for other objects. */
    public static Renderer getFormsModelRenderer(Object renderer) {
        if (renderer instanceof DefaultRenderers.StructureRenderer) {
            DefaultRenderers.StructureRenderer r = (DefaultRenderers.StructureRenderer) renderer;
            StructureRenderer fm = new StructureRenderer(r.getId());
            fm.setAtomSize(r.getAtomSize());
            fm.setBallRadius(r.getBallRadius());
            return fm;
        }
        if (renderer instanceof DefaultRenderers.TextRenderer) {
            return new Renderer(((DefaultRenderers.TextRenderer) renderer).getId());
        }
        return null;
    }
}
