/* Stand-in for the host application's data framework (not available): in-memory implementation, written from this project's callers. */
package com.im.df.mem;

import com.im.df.api.capabilities.DFFieldPickListCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataConvertor;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** A field of an in-memory entity. */
public final class MemoryField extends MemoryItem implements DFField {

    private final MemoryEntity entity;
    private final FieldType type;
    private final boolean required;
    private final Function<Map<String, Object>, Object> calculation;
    private final DFFieldPickListCapability pickList;
    private final Map<String, String> xAttributes = new ConcurrentHashMap<>();

    MemoryField(MemoryEntity entity, String id, String name, FieldType type, boolean required,
            Function<Map<String, Object>, Object> calculation, final List<String> pickValues) {
        super(id, name);
        this.entity = entity;
        this.type = type;
        this.required = required;
        this.calculation = calculation;
        this.pickList = pickValues == null ? null : new DFFieldPickListCapability() {
            @Override
            public List<String> getValues() {
                return Collections.unmodifiableList(pickValues);
            }
        };
    }

    @Override
    public FieldType getType() {
        return type;
    }

    /** The calculation of a calculated field (from the row's values by field id), else null. */
    public Function<Map<String, Object>, Object> getCalculation() {
        return calculation;
    }

    @Override
    public MemoryEntity getEntity() {
        return entity;
    }

    @Override
    public boolean isQueryable() {
        return type != FieldType.CALCULATED && type != FieldType.BINARY;
    }

    /** The live map of extra attributes. */
    @Override
    public Map<String, String> getXAttributes() {
        return xAttributes;
    }

    @Override
    public Class<?> getFieldClass() {
        return type.getValueClass();
    }

    @Override
    public DFDataConvertor getConvertor() {
        return new DFDataConvertor() {
            @Override
            public boolean checkDataAcceptance(Object value, Object context) {
                try {
                    convert(value, context);
                    return true;
                } catch (IllegalArgumentException e) {
                    return false;
                }
            }

            @Override
            public Object convert(Object value, Object context) {
                return type.convert(value);
            }
        };
    }

    @Override
    public Required getRequired() {
        if (this == entity.getIdField() || type == FieldType.CALCULATED) {
            return Required.AUTO;
        }
        return required ? Required.TRUE : Required.FALSE;
    }

    @Override
    public <T> T getCapability(Class<T> capability) {
        if (capability == DFFieldPickListCapability.class) {
            return capability.cast(pickList);
        }
        return capability.isInstance(type.getCapability()) ? capability.cast(type.getCapability()) : null;
    }

}
