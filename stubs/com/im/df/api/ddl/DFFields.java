/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

import com.google.common.base.Predicate;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.util.DIFUtilities;
import java.util.ArrayList;
import java.util.List;

/** Helpers for fields: by vertex, by type. */
public final class DFFields {

    private DFFields() {
    }

    /** The fields of the vertex's entity. */
    public static List<? extends DFField> forVertex(DFDataTree.Vertex vertex) {
        return vertex.getEntity().getFields().getItems();
    }

    /** The fields of the vertex's entity and, when recursive, of all vertices below it. */
    public static List<? extends DFField> forVertex(DFDataTree.Vertex vertex, boolean recursive) {
        List<DFField> fields = new ArrayList<>(vertex.getEntity().getFields().getItems());
        if (recursive) {
            for (DFDataTree.Edge e : vertex.getEdges()) {
                fields.addAll(forVertex(e.getDestination(), true));
            }
        }
        return fields;
    }

    public static List<? extends DFField> forVertexState(DFResultSet.VertexState vs, boolean recursive) {
        return forVertex(vs.getVertex(), recursive);
    }

    private static boolean has(DFField f, Class<? extends DFCapability> cap) {
        return f != null && DIFUtilities.findCapability(f, cap) != null;
    }

    public static boolean isText(DFField f) {
        return has(f, DFFieldTextCapability.class);
    }

    public static boolean isInteger(DFField f) {
        return has(f, DFFieldIntegerCapability.class);
    }

    public static boolean isFloat(DFField f) {
        return has(f, DFFieldFloatCapability.class);
    }

    public static boolean isBoolean(DFField f) {
        return has(f, DFFieldBooleanCapability.class);
    }

    public static boolean isDate(DFField f) {
        return has(f, DFFieldDateCapability.class);
    }

    /** A date field that also shows the time (extra attribute "dateTime" = "true"). */
    public static boolean isDateTime(DFField f) {
        return isDate(f) && "true".equals(f.getXAttributes().get("dateTime"));
    }

    public static boolean isStructure(DFField f) {
        return has(f, DFFieldStructureCapability.class);
    }

    public static boolean isURL(DFField f) {
        return has(f, DFFieldURLCapability.class);
    }

    public static boolean isTextArray(DFField f) {
        return has(f, DFFieldTextArrayCapability.class);
    }

    public static boolean isBinary(DFField f) {
        return has(f, DFFieldBinaryCapability.class);
    }

    public static boolean isCalculated(DFField f) {
        return has(f, DFFieldCalcCapability.class);
    }

    /** True for the id field of its entity. */
    public static boolean isIdField(DFField f) {
        return f != null && f.equals(f.getEntity().getIdField());
    }

    public static boolean isID(DFField f) {
        return isIdField(f);
    }

    /**
     * The fields whose values can group rows: text, integer, boolean and date fields (pick lists
     * too), not the id field; in the given order.
     */
    public static List<DFField> getGroupFields(List<? extends DFField> fields) {
        List<DFField> result = new ArrayList<>();
        for (DFField f : fields) {
            if (!isIdField(f) && !isCalculated(f) && (isText(f) || isInteger(f) || isBoolean(f) || isDate(f))) {
                result.add(f);
            }
        }
        return result;
    }

    public static List<DFField> getGroupFields(DFEntity entity) {
        return getGroupFields(entity.getFields().getItems());
    }

    /** True when users may edit the values: not the id field, not calculated. */
    public static boolean hasEditableValues(DFField f) {
        return f != null && !isIdField(f) && !isCalculated(f);
    }

    public static boolean isEditableValue(DFField f) {
        return hasEditableValues(f);
    }

    /** True for a field that holds row ids of a related entity (a foreign key). */
    public static boolean isRelationField(DFField f) {
        for (DFRelationship r : f.getEntity().getSchema().getRelationships().getItems()) {
            if (f.equals(r.getForeignKey())) {
                return true;
            }
        }
        return false;
    }

    public static final class Predicates {

        private Predicates() {
        }

        public static Predicate<DFField> belongTo(final DFEntity entity) {
            return new Predicate<DFField>() {
                @Override
                public boolean apply(DFField f) {
                    return f != null && f.getEntity().equals(entity);
                }
            };
        }

        public static Predicate<DFField> belongTo(DFResultSet.VertexState vs) {
            return belongTo(vs.getVertex().getEntity());
        }
    }
}
