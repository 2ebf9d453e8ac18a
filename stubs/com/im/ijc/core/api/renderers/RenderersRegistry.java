/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.renderers;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.chemaxon.ijc.form.api.renderers.StructureRenderer;
import com.im.df.api.capabilities.DFFieldMimeTypeCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.util.ExtraDFItemProperties;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.df.api.friend.extraproperties.FieldMimeTypeProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds renderers for fields. Every field gets a text renderer (single-line first, then
 * multi-line). As widget and table cell renderer, structure fields (and text fields whose MIME type
 * is a structure type, see FieldMimeTypeProperty) get the structure renderer
 * (it shows the structure's text), boolean fields a check box, URL fields a link renderer, the
 * others the text renderer; as widget renderer URL and MIME-type fields get an HTML renderer. Each
 * call makes new renderer instances.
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
        result.add(new DefaultRenderers.MultiLineTextRenderer());
        return result;
    }

    /**
     * URL and MIME-type fields: the HTML renderer (a URL as a link, a page as HTML); others: the
     * first renderer of {@link #findTableCellRenderers(DFField)}.
     */
    public List<IJCWidgetRenderer> findWidgetRenderers(DFField field) {
        List<IJCWidgetRenderer> result = new ArrayList<>();
        if (field != null && (DFFields.isURL(field) || DIFUtilities.findCapability(field, DFFieldMimeTypeCapability.class) != null)) {
            result.add(new DefaultRenderers.HtmlRenderer());
        } else {
            result.add(create(field).get(0));
        }
        return result;
    }

    /**
     * The table cell renderers for the field, the default first: structure renderer then
     * multi-line text (for R-group text) for structures; check box then text for booleans; link
     * then text for URLs; single-line then multi-line text for the rest.
     */
    public List<IJCWidgetTableCellRenderer> findTableCellRenderers(DFField field) {
        return new ArrayList<IJCWidgetTableCellRenderer>(create(field));
    }

    private static List<DefaultRenderers.TextRenderer> create(DFField field) {
        List<DefaultRenderers.TextRenderer> result = new ArrayList<>();
        if (field != null && (DFFields.isStructure(field) || FieldMimeTypeProperty.getSupportedStructureMimeTypes()
                .contains(ExtraDFItemProperties.getExtraProperty(field, FieldMimeTypeProperty.class)))) {
            result.add(new DefaultRenderers.StructureRenderer());
            result.add(new DefaultRenderers.MultiLineTextRenderer());
        } else if (field != null && DFFields.isBoolean(field)) {
            result.add(new DefaultRenderers.BooleanRenderer());
            result.add(new DefaultRenderers.TextRenderer(false));
        } else if (field != null && DFFields.isURL(field)) {
            result.add(new DefaultRenderers.UrlRenderer());
            result.add(new DefaultRenderers.TextRenderer(false));
        } else {
            result.add(new DefaultRenderers.TextRenderer(false));
            result.add(new DefaultRenderers.MultiLineTextRenderer());
        }
        return result;
    }

    /** The renderers of a field shown under the structures of a molecule matrix: text, none for structures. */
    public List<IJCWidgetTableCellRenderer> findMolMatrixExtraCellRenderers(DFField field) {
        List<IJCWidgetTableCellRenderer> result = new ArrayList<>();
        if (field != null && !DFFields.isStructure(field)) {
            result.add(new DefaultRenderers.TextRenderer(false));
        }
        return result;
    }

    /**
     * The table cell renderer a form saved: the field's renderer with the saved id (else its
     * default renderer) with the saved structure settings, bound to the field and the
     * classifier. Null when the field is not in the schema.
     */
    public IJCWidgetTableCellRenderer getTableCellRenderer(Renderer saved, FieldReference fieldRef, DFSchema schema,
            CFClassifier classifier) {
        DFField field = DFFieldsUtils.getDFField(fieldRef, schema).orNull();
        if (field == null) {
            return null;
        }
        List<DefaultRenderers.TextRenderer> all = create(field);
        DefaultRenderers.TextRenderer result = all.get(0);
        for (DefaultRenderers.TextRenderer r : all) {
            if (saved != null && r.getId().equals(saved.getRendererId())) {
                result = r;
                break;
            }
        }
        if (saved instanceof StructureRenderer && result instanceof DefaultRenderers.StructureRenderer) {
            ((DefaultRenderers.StructureRenderer) result).setAtomSize(((StructureRenderer) saved).getAtomSize());
            ((DefaultRenderers.StructureRenderer) result).setBallRadius(((StructureRenderer) saved).getBallRadius());
        }
        bindRenderer(result, field, field.getEntity(), null, classifier, -1);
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
