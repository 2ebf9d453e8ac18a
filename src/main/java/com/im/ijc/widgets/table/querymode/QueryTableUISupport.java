/*
 * Turns capability classes into query-table UI. It gathers the queryable capability classes from
 * every registered provider and maps each class to a renderer and a cell editor. Structure columns
 * get structure-specific components, booleans get a boolean editor, and all other classes get
 * text-based ones. FieldInfo derives a field's editability and column class by taking the first
 * matching capability. It also holds an expression and a display value.
 */
package com.im.ijc.widgets.table.querymode;

import com.chemaxon.dif.query.spi.QueryableFieldTypeProvider;
import com.google.common.collect.Lists;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.renderers.IJCWidgetTableCellRenderer;
import com.im.ijc.widgets.common.SpecialWidgetValue;

import java.util.List;

import javax.swing.table.TableCellEditor;

import org.openide.util.Lookup;

public final class QueryTableUISupport {

    /**
     * Returns a new list on each call, in provider lookup order with duplicates kept. A provider
     * returning null adds nothing, and with no providers the list is empty.
     */
    public static List<Class<? extends DFCapability>> getQueriableTypes() {
        List<Class<? extends DFCapability>> types = Lists.newArrayList();
        for (QueryableFieldTypeProvider provider : Lookup.getDefault().lookupAll(QueryableFieldTypeProvider.class)) {
            List<Class<? extends DFCapability>> providerTypes = provider.getQueryableFieldTypes();
            if(providerTypes != null){
                types.addAll(providerTypes);
            }
        }
        return types;
    }
    /**
     * Only the structure capability gets its own renderer; every other class, booleans included,
     * shows expressions through the shared renderer.
     */
    public static IJCWidgetTableCellRenderer createRenderer(Class type) {
        return type.equals(DFFieldStructureCapability.class)
                ? new StructureExpressionRenderer()
                : new ExpressionRenderer();
    }

    /**
     * Any class not matched below, such as integer, date or text, gets the text editor.
     */
    public static TableCellEditor createEditor(Class type) {
        if (type.equals(DFFieldStructureCapability.class)) {
            return new QueryStructureEditor();
        } else if (type.equals(DFFieldBooleanCapability.class)) {
            return new QueryBooleanCellEditor();
        }
        return new QueryAsTextEditor();
    }

    private QueryTableUISupport() {
    }

    public static class FieldInfo {

        private final DFField field;
        private boolean supportsEdit;
        private DFTermExpression term;
        private Object value;
        private Class fieldTypeClass;

        /**
         * No Oracle text index rule is applied here, so editability depends only on a matching
         * capability and on the field being queryable.
         */
        public FieldInfo(DFField field) {
            this.field = field;
            // supported if there is renderer/editor for:
            supportsEdit = false; // default
            fieldTypeClass = Object.class;
            for (Class<? extends DFCapability> cap : getQueriableTypes()) {
                if (DIFUtilities.findCapability(field, cap) != null) {
                    fieldTypeClass = cap;
                    supportsEdit = true;
                    break;
                }
            }
            // field must be queryable
            if (!field.isQueryable()) {
                supportsEdit = false;
            }
        }

        @Override
        public String toString() {
            // Prints the field's name rather than the field object, followed by the current state.
            return "FieldInfo{" + "field=" + field.getName()
                    + " supportsEdit=" + supportsEdit
                    + " term=" + term
                    + " value=" + value
                    + " fieldTypeClass=" + fieldTypeClass
                    + '}';
        }

        public void clearExpr() {
            term = null;
        }

        public void setExpr(DFTermExpression term, Object value) {
            if (isEditSupported()) {
                this.term = term;
                this.value = value;
            } else {
                clearExpr();
                // Non-editable fields always show NOT_PART_OF_QUERY, whatever term and value were
                // passed.
                this.value = SpecialWidgetValue.NOT_PART_OF_QUERY;
            }
        }

        public DFField getField() {
            return field;
        }

        public Class getColTypeClass() {
            return fieldTypeClass;
        }

        public boolean isEditSupported() {
            return supportsEdit;
        }

        public DFTermExpression getExpression() {
            return term;
        }

        public Object getValue() {
            return value;
        }
    }
}
