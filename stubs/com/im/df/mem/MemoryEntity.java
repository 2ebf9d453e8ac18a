/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import chemaxon.sss.search.JChemSearchOptions;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;
import com.im.df.util.ChemicalTermsExpressionUtils;
import java.util.Arrays;
import java.util.List;

/**
 * An entity: fields and the rows of its data provider. Its id field (id "&lt;entity id&gt;_ID",
 * integer) is made with it; row ids are unique in the whole schema.
 */
public final class MemoryEntity extends MemoryItem implements DFEntity, StructureEntityCapability {

    private final MemorySchema schema;
    private final MemoryContainer<DFField> fields = new MemoryContainer<>();
    private final MemoryField idField;
    private final MemoryEntityDataProvider dataProvider;

    MemoryEntity(MemorySchema schema, String id, String name) {
        super(id, name);
        this.schema = schema;
        this.idField = new MemoryField(this, id + "_ID", "ID", FieldType.INTEGER, true, null, null);
        fields.add(idField);
        this.dataProvider = new MemoryEntityDataProvider(this);
    }

    public MemoryField addField(String id, String name, FieldType type, boolean required) {
        if (type == FieldType.CALCULATED || type == FieldType.PICK_LIST) {
            throw new IllegalArgumentException("Use addPickListField for " + type);
        }
        return add(new MemoryField(this, id, name, type, required, null, null));
    }

    public MemoryField addPickListField(String id, String name, boolean required, String... values) {
        return add(new MemoryField(this, id, name, FieldType.PICK_LIST, required, null, Arrays.asList(values)));
    }

    private MemoryField add(MemoryField field) {
        List<DFField> old = fields.getItems();
        fields.add(field);
        pcs.firePropertyChange("fields", old, fields.getItems());
        return field;
    }

    public MemoryEntityDataProvider getDataProvider() {
        return dataProvider;
    }

    @Override
    public MemorySchema getSchema() {
        return schema;
    }

    @Override
    public MemoryContainer<DFField> getFields() {
        return fields;
    }

    @Override
    public MemoryField getIdField() {
        return idField;
    }

    /** Structure search options only for entities with a structure field. */
    @Override
    public <T> T getCapability(Class<T> capability) {
        if (capability == StructureEntityCapability.class) {
            for (DFField f : fields.getItems()) {
                if (((MemoryField) f).getType() == FieldType.STRUCTURE) {
                    return capability.cast(this);
                }
            }
            return null;
        }
        return super.getCapability(capability);
    }

    @Override
    public boolean supportsOptions(DFOperator operator) {
        return Operators.getAllStructural(null).contains(operator);
    }

    @Override
    public JChemSearchOptions newJChemSearchOptionsFromOld(JChemSearchOptions old, DFOperator operator) {
        JChemSearchOptions o = defaultJChemSearchOptions(operator);
        if (old != null) {
            o.setChemTermsFilter(old.getChemTermsFilter());
            if (operator == Operators.STRUCTURE_SIMILARITY && old.getSearchType() == JChemSearchOptions.SEARCH_TYPE_SIMILARITY) {
                o.setDissimilarityThreshold(old.getDissimilarityThreshold());
            }
        }
        return o;
    }

    /** Structures in memory are molecules. */
    @Override
    public int getJchemTableType() {
        return ChemicalTermsExpressionUtils.TABLE_TYPE_MOLECULES;
    }

    @Override
    public JChemSearchOptions defaultJChemSearchOptions(DFOperator operator) {
        if (operator == Operators.STRUCTURE_SIMILARITY) {
            JChemSearchOptions o = new JChemSearchOptions(JChemSearchOptions.SEARCH_TYPE_SIMILARITY);
            o.setDissimilarityThreshold(0.2f);
            return o;
        }
        return new JChemSearchOptions(operator == Operators.STRUCTURE_FULL ? JChemSearchOptions.SEARCH_TYPE_FULL : JChemSearchOptions.SEARCH_TYPE_SUBSTRUCTURE);
    }
}
